/*
 * Checked exception that Lock throws when the server does not advertise the candidate or startup
 * capability its target needs.
 */
package cz.selteza.netconf;

public class CapabilityException extends Exception {

	private static final long serialVersionUID = 1L;

	public CapabilityException(String message) {
		super(message);
	}
}
