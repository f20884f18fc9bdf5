package cz.selteza.netconf;

import cz.selteza.netconf.frame.Rpc;
import cz.selteza.netconf.transport.Session;

/**
 * The <close-session> operation request graceful termination of a NETCONF
 * session.
 * <p>
 * When a NETCONF server receives a <close-session> request, it gracefully
 * terminates the session. Any NETCONF locks held by the session and any
 * confirmed commit in progress are released.
 */
public class CloseSession extends Operation {

	public CloseSession(Session server) {
		super(server);
		// The session was already checked as active by the superclass; this request has no
		// parameters.
		this.operation = new Rpc(Session.BASE_1_0, "close-session");
	}
}
