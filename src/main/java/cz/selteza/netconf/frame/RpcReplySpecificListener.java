package cz.selteza.netconf.frame;

/**
 * Gets the reply of one rpc sent by {@link RpcHandler#sendRpc(Rpc, RpcReplySpecificListener)}.
 */
public interface RpcReplySpecificListener {

	/**
	 * Called on the connection's thread when the reply arrives; it must not block.
	 * 
	 * @param reply	the reply; {@link RpcReply#isError()} tells whether it holds an rpc-error
	 */
	void rpcReplyReceived(RpcReply reply);
}
