package cz.selteza.netconf;

import cz.selteza.netconf.frame.Rpc;
import cz.selteza.netconf.frame.RpcHandler;
import cz.selteza.netconf.frame.RpcReply;
import cz.selteza.netconf.frame.RpcReplySpecificListener;
import cz.selteza.netconf.transport.Session;

import java.io.IOException;

public abstract class Operation {
	
	protected Session session;
	protected Rpc operation;
	
	/**
	 * Constructor, that creates NETCONF operation.
	 * @param server     - the session for server
	 */
	public Operation(Session server) {
		// Only the state at construction is checked; an inactive session fails at once with an
		// unchecked exception.
		if (server.isActive()) {
			this.session = server;
		} else {
			throw new RuntimeException("The server connection is not present.");
		}
	}

	/** 
	 * This method sends the rpc request to the server
	 * @param listener
	 * @return message-id of send rpc
	 * @throws IOException
	 */
	public final int execute(RpcHandler listener) throws IOException {
		// Subclasses must assign operation in their constructor. The same Rpc object is sent on
		// every call.
		return listener.sendRpc(operation);
	}
	
	/**
	 * @param  listener
	 * @throws IOException
	 */
	public final void execute(RpcHandler listener, RpcReplySpecificListener replyListener) throws IOException {
		listener.sendRpc(operation, replyListener);
	}
	
	/**
	 * @param  listener
	 * @return RpcReply
	 * @throws IOException
	 */
	public final RpcReply executeSync(RpcHandler listener) throws IOException {
		return listener.sendSyncRpc(operation);
	}

	/**
	 * This abstract class helps to load a RPC reply to own class structure.
	 */
	public abstract class Reply {
		
		/**
		 * This method loads a client structure with a server response.
		 * 
		 * @param reply
		 */
		public Reply(RpcReply reply) {
			// As an inner class, a Reply needs an Operation and loads the response into that
			// operation's Rpc.
			reply.load(Operation.this.operation);
		}
	}
}
