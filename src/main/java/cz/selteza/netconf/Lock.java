package cz.selteza.netconf;

import cz.selteza.netconf.frame.Container;
import cz.selteza.netconf.frame.Leaf;
import cz.selteza.netconf.frame.Rpc;
import cz.selteza.netconf.transport.Session;

/**
 * The <lock>operation allows a NETCONF client to lock the entire configuration
 * datastore system of a device.
 */
public class Lock extends Operation{

	/**
	 * Only candidate and startup are checked; running and any other instance pass straight
	 * through.
	 */
	public Lock(Session server, Datastore target) throws CapabilityException {
		super(server);

		//check if <candidate/> container is present
		if(target.equals(Datastore.candidate) && !Session.CANDIDATE_1_0.isPresentOnServer(server)){
			throw new CapabilityException("This capability is not supported by" +
					" server: "+Session.CANDIDATE_1_0+ "; Please don't specific " +
					"a <candidate> container as target or source in any operation.");
		}
		
		//check if <startup/> container is present
		if(target.equals(Datastore.startup) && !Session.STARTUP_1_0.isPresentOnServer(server)){
			throw new CapabilityException("This capability is not supported by" +
					" server: "+Session.STARTUP_1_0+ "; Please don't specific " +
					"a <startup> container as target or source in any operation.");
		}

		// The capability checks come first, so an unsupported target fails before any request is
		// built or sent.
		this.operation = new Rpc(Session.BASE_1_0, "lock");

		Container targetContainer = this.operation.getInput().linkContainer(operation.createContainer("target"));
		
		/*
		 * NETCONF default capabilities always supports <running> datastore for
		 * this operation
		 */
		Leaf targetLeaf = targetContainer.linkLeaf(this.operation.createLeaf(target.getName()));
		// The leaf is given an empty string, so only its element name identifies the datastore.
		targetContainer.assignLeaf(targetLeaf,"");
	}
}
