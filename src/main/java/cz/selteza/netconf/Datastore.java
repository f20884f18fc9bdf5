/*
 * Shared named datastores whose names Lock uses as the element inside its target container.
 */
package cz.selteza.netconf;

public class Datastore {

	public static final Datastore running = new Datastore("running");
	public static final Datastore candidate = new Datastore("candidate");
	public static final Datastore startup = new Datastore("startup");

	private String name = null;

	/**
	 * Code outside the package can use only the three constants, and equals is not overridden, so
	 * Lock's checks compare identity.
	 */
	Datastore(String name) {
		this.name = name;
	}
	
	public final String getName() {
		return this.name;
	}
}
