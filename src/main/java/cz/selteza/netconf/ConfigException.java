/*
 * Unchecked exception that carries only a message, so callers need not declare or catch it.
 */
package cz.selteza.netconf;

public class ConfigException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ConfigException(String message) {
		super(message);
	}
}
