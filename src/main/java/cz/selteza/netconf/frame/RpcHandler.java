package cz.selteza.netconf.frame;

import cz.selteza.netconf.transport.Session;

import java.io.IOException;

/**
 * Sends rpc requests over an established NETCONF session; each request gets a new
 * message-id and its rpc-reply is matched to it.
 */
public interface RpcHandler {

	/**
	 * @return the session the requests go to (for building operations)
	 */
	Session getSession();

	/**
	 * Sends the rpc and does not wait; its reply is dropped.
	 * 
	 * @param rpc	the request
	 * @return message-id of the sent rpc
	 * @throws IOException if the session is not active or sending fails
	 */
	int sendRpc(Rpc rpc) throws IOException;

	/**
	 * Sends the rpc and does not wait; the listener gets its reply (errors included) on the
	 * connection's thread.
	 * 
	 * @param rpc		the request
	 * @param listener	gets the reply
	 * @return message-id of the sent rpc
	 * @throws IOException if the session is not active or sending fails
	 */
	int sendRpc(Rpc rpc, RpcReplySpecificListener listener) throws IOException;

	/**
	 * Sends the rpc and waits for its reply. Never call it on the connection's own thread
	 * (e.g. from a listener), which is the one that reads the reply.
	 * 
	 * @param rpc	the request
	 * @return the reply, which holds no rpc-error
	 * @throws IOException if the session is not active, sending fails, the connection ends or no
	 *             reply comes in time, or the reply holds an rpc-error (its error-message is the
	 *             exception's message)
	 */
	RpcReply sendSyncRpc(Rpc rpc) throws IOException;
}
