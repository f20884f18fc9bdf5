/*
 * Opens a TLS connection to a NETCONF server, authenticating with a client certificate and RSA
 * key, and then runs the session over that socket. Server trust is either pinned to one given
 * certificate or left to the default trust managers. The Runnable from getRunnableConnection
 * builds the SSL context, connects, wraps the socket input in a NetconfTlsReader, sends the hello,
 * and runs the inherited reply loop until it ends. It then closes the socket and fires the closed
 * event. Sending and reading pick end-of-message or chunked framing from the session, and both
 * need the socket and reader that run() creates.
 */
package cz.selteza.netconf.transport.ssl;

import cz.selteza.netconf.transport.NetconfCatcher;
import cz.selteza.netconf.transport.NetconfTransportError;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * An implementation of {@link NetconfCatcher}
 * This {@link NetconfCatcher} implementation supports rfc-6242
 * 
 *
 */

public class NetconfTlsCatcher extends NetconfCatcher {
	
	/**
	 * Stays null until the connection Runnable connects, and the send and read methods use it
	 * without a null check.
	 */
	private SSLSocket socket;
	/**
	 * Set true once the socket is created and false only by doDisconnect; it is not cleared when
	 * run() ends on its own.
	 */
	private boolean isConnected;
	private String ip;
	private int port;
	/**
	 * When null, the context is built with the default trust managers instead of OwnTrustManager.
	 */
	private X509Certificate serverCert;
	private X509Certificate clientCert;
	private RSAPrivateKey privateKey;
	private NetconfTlsReader reader;
	private Runnable connectionRunnable;
	/**
	 * 256 KiB buffer, shared with NetconfTlsReader for reading chunk bodies.
	 */
	protected static final int BUFFER_SIZE = 256*1024;
	private static final long MAX_CHUNK_SIZE = 4294967295L;
	/**
	 * End-of-message marker written after each message when chunked framing is off; it matches the
	 * reader's closeSeq.
	 */
	private static byte[] endMessage = new byte[] { ']', ']', '>', ']', ']',
		'>' };

	/**
	 * Creates a catcher which verifies the server against the given certificate.
	 * 
	 * @param name		the name of this catcher
	 * @param ip		the ip of the server
	 * @param port		the port of the server
	 * @param serverCert	the ssl server certificate
	 * @param clientCert the ssl client certificate
	 * @param privateKey the ssl private client key
	 */
	public NetconfTlsCatcher(String name,String ip, int port, X509Certificate serverCert,X509Certificate clientCert,RSAPrivateKey privateKey){
		super(name);
		this.ip = ip;
		this.port = port;
		this.serverCert = serverCert;
		this.clientCert = clientCert;
		this.privateKey = privateKey;
	}

	/**
	 * The server is checked by the platform's default trust managers, because a null trust manager
	 * array reaches ctx.init.
	 */
	public NetconfTlsCatcher(String name,String ip, int port, X509Certificate clientCert,RSAPrivateKey privateKey){
		super(name);
		this.ip = ip;
		this.port = port;
		this.serverCert = null;
		this.clientCert = clientCert;
		this.privateKey = privateKey;
	}
	
	/**
	 * Built lazily and cached, so every call returns the same Runnable and connectionId is
	 * ignored.
	 */
	public Runnable getRunnableConnection(int connectionId) {
		if(connectionRunnable==null){
			connectionRunnable = new Runnable() {
				public void run() {
					// Locks the Runnable instance, not the catcher, so concurrent runs only
					// serialize the socket setup.
					synchronized (this) {
						try {
							SSLContext ctx = SSLContext.getInstance("TLS");

							KeyStore ks = KeyStore.getInstance(KeyStore
									.getDefaultType());
							// Loading with null creates an empty in-memory key store that holds
							// just this client certificate and key.
							ks.load(null);
							ks.setCertificateEntry("client-cert", clientCert);
							// The key password here must equal the one given to kmf.init, or the
							// key manager cannot recover the key.
							ks.setKeyEntry("client-key", privateKey,
									"xxx".toCharArray(),
									new Certificate[] { clientCert });

							KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
							kmf.init(ks, "xxx".toCharArray());

							KeyManager[] km = kmf.getKeyManagers();
							
							// without a server certificate the default trust managers are used
							TrustManager[] tm;
							if(serverCert==null){
								tm =null;
							}
							else{
								 tm = new TrustManager[] { new OwnTrustManager(serverCert) };
							}
							// A null SecureRandom makes SSLContext use its default source of
							// randomness.
							ctx.init(km, tm, null);
							// Goes through TLSSocketFactory so the socket has only TLSv1.1 and
							// TLSv1.2 enabled.
							socket = (SSLSocket) new TLSSocketFactory(ctx).createSocket(ip, port);
							isConnected = true;

						} catch (Exception e) {
							// Only the message text of the original exception is kept; run()
							// returns before any reader exists, so nothing else runs.
							NetconfTlsCatcher.this.throwTransportException(new Exception(e.getMessage()),NetconfTransportError.TransportFailCause.CAUSE_CONNECTION_TROUBLES,false);
							return;
						}
					}
					// The reader is created before the hello is sent so replies can be read; any
					// IOException ends the session silently and falls through to the close.
					try {
						reader = new NetconfTlsReader(
								socket.getInputStream());
						sendHelloMsg();

						whileRpcReplyCatching();

					} catch (IOException e) {
					}
					try {
						// Reached whenever the reply loop ends, whether normally or after an
						// IOException.
						socket.close();
					} catch (IOException e) {
						// some problems with closing the socket or connection
						NetconfTlsCatcher.this.throwTransportException(new Exception(e.getMessage()),NetconfTransportError.TransportFailCause.CAUSE_CONNECTION_TROUBLES,false);
						return;
					}
					//send an information that the connection has closed.
					NetconfTlsCatcher.this.fireConnectionClosed();
				}
			};
		}
		return connectionRunnable;
	}

	private static void printSslEndStream(OutputStream stream)
			throws IOException {
		stream.write(endMessage);
		stream.flush();
	}

	/**
	 * Returns false when there is no socket or it is not connected, and true otherwise. The close
	 * happens under the socket's monitor.
	 */
	protected boolean doDisconnect() {
		if (socket != null && socket.isConnected()) {
			synchronized (socket) {
				try {
					socket.close();
					isConnected = false;
				} catch (Exception e) {
				}
			}
		} else {
			return false;
		}
		return true;
	}

	@SuppressWarnings("resource")
	protected void doSendDataToServer(byte[] data) throws IOException {
		// The stream is left open because closing an SSLSocket's output stream closes the socket.
		OutputStream out = socket.getOutputStream();
		String stop = "\n##\n";
		// End-of-message framing: the raw bytes are followed by the marker, and the marker write
		// flushes.
		if (!session.isChunkedFramingSupported()) {
			out.write(data);
			printSslEndStream(out);
			return;
		} else {
			if (data.length > MAX_CHUNK_SIZE) {
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				byte[] buff = new byte[BUFFER_SIZE];
				int read;
				while ((read = bais.read(buff, 0, buff.length)) > 0) {
					String begin = "\n#" + read + "\n";
					out.write(begin.getBytes());
					out.write(buff, 0, read);
				}
				out.write(stop.getBytes());
				out.flush();
			} else {
				// Chunked framing with one chunk, for example 5 bytes goes out as "\n#5\n", the 5
				// bytes, then "\n##\n".
				String begin = "\n#" + data.length + "\n";
				out.write(begin.getBytes());
				out.write(data);
				out.write(stop.getBytes());
				out.flush();
			}
			return;
		}
	}
	
	protected byte[] doReadDataFromServer() throws IOException{
		byte[] data = null;
		// The reader method must match the framing the server uses, or the bytes are misparsed.
		if (!session.isChunkedFramingSupported()) {
			data = reader.readMessage();
		} else {
			data = reader.readChunkedMessage();
		}
		
		// Null means the stream ended before a complete message; turning it into an exception ends
		// the caller's loop.
		if (data == null) {
			throw new IOException("End of stream.");
		}
		return data;
	}

	public boolean isConnected() {
		return isConnected;
	}
	
	/**
	 * Delegates every call to the context's factory and restricts each SSLSocket it creates to
	 * TLSv1.1 and TLSv1.2.
	 */
	private static class TLSSocketFactory extends SSLSocketFactory {

		private SSLSocketFactory fctr;

		private TLSSocketFactory(SSLContext context)
				throws KeyManagementException, NoSuchAlgorithmException {
			fctr = context.getSocketFactory();
		}

		public String[] getDefaultCipherSuites() {
			return fctr.getDefaultCipherSuites();
		}

		public String[] getSupportedCipherSuites() {
			return fctr.getSupportedCipherSuites();
		}

		public Socket createSocket() throws IOException {
			return enableTLSOnSocket(fctr.createSocket());
		}

		public Socket createSocket(Socket s, String host, int port,
				boolean autoClose) throws IOException {
			return enableTLSOnSocket(fctr
					.createSocket(s, host, port, autoClose));
		}

		public Socket createSocket(String host, int port) throws IOException,
				UnknownHostException {
			return enableTLSOnSocket(fctr.createSocket(host, port));
		}

		public Socket createSocket(String host, int port,
				InetAddress localHost, int localPort) throws IOException,
				UnknownHostException {
			return enableTLSOnSocket(fctr.createSocket(host, port, localHost,
					localPort));
		}

		public Socket createSocket(InetAddress host, int port)
				throws IOException {
			return enableTLSOnSocket(fctr.createSocket(host, port));
		}

		public Socket createSocket(InetAddress address, int port,
				InetAddress localAddress, int localPort) throws IOException {
			return enableTLSOnSocket(fctr.createSocket(address, port,
					localAddress, localPort));
		}

		/**
		 * Sockets that are not SSLSockets are returned unchanged.
		 */
		private Socket enableTLSOnSocket(Socket socket) {
			if (socket instanceof SSLSocket) {
				((SSLSocket) socket).setEnabledProtocols(new String[] {
						"TLSv1.1", "TLSv1.2" });
			}
			return socket;
		}
	}
}
