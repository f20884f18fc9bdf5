/*
 * Stand-in for the home router, written for this project: a small NETCONF-over-TLS server
 * (RFC 6241, RFC 6242 framing, RFC 7589) on localhost, answering from the state in
 * standin/router/router.xml and from its live values.
 */
package standin.router;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * A router on this machine. It makes its CA (also its server certificate) and a client
 * certificate at start, accepts only TLS clients whose certificate its CA signed,
 * and answers NETCONF {@code get} (subtree filter), {@code lock},
 * {@code close-session} and the router's {@code display} and {@code reboot} RPCs.
 */
public class RouterStandIn {

    /**
     * The port of NETCONF over TLS (RFC 7589).
     */
    public static final int DEFAULT_PORT = 6513;

    /**
     * RSA key size: the smallest the JDK accepts for TLS, so that the token fits one QR code.
     */
    private static final int KEY_SIZE = 1024;

    private static final long DAY = 24L * 60 * 60 * 1000;

    private final RouterState state = new RouterState();
    private final boolean base11;
    private final List<String> receivedRequests = new ArrayList<>();
    private final AtomicInteger rebootCount = new AtomicInteger();
    private final AtomicInteger lastSessionId = new AtomicInteger();
    private final Set<Socket> sessions = ConcurrentHashMap.newKeySet();
    private X509Certificate serverCertificate;
    private X509Certificate clientCertificate;
    private RSAPrivateKey clientKey;
    private SSLServerSocket serverSocket;

    private RouterStandIn(boolean base11) {
        this.base11 = base11;
    }

    /**
     * Starts a router announcing base:1.0 and base:1.1.
     *
     * @param port the port to listen on, bound to localhost only; 0 takes a free port
     * @return the running router
     */
    public static RouterStandIn start(int port) {
        return start(port, true);
    }

    /**
     * Starts a router.
     *
     * @param port   the port to listen on, bound to localhost only; 0 takes a free port
     * @param base11 whether its hello announces base:1.1 (chunked framing when the client does
     *               too); false announces base:1.0 only
     * @return the running router
     */
    public static RouterStandIn start(int port, boolean base11) {
        RouterStandIn router = new RouterStandIn(base11);
        try {
            router.listen(port);
        } catch (Exception e) {
            throw new IllegalStateException("The stand-in router cannot start", e);
        }
        return router;
    }

    /**
     * Starts a router on port 6513 (or the first argument) and prints its QR token.
     */
    public static void main(String[] args) throws InterruptedException {
        RouterStandIn router = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.err.println("Stand-in router listening on localhost:" + router.getPort() + "; its QR token:");
        System.out.println(router.getToken());
        Thread.currentThread().join();
    }

    /**
     * Makes the certificates (a self-signed CA that is also the server's certificate, and a client
     * certificate it signs) and accepts connections in a thread, each session in its own thread.
     */
    private void listen(int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(KEY_SIZE);
        KeyPair serverKeys = generator.generateKeyPair();
        KeyPair clientKeys = generator.generateKeyPair();
        X500Name caName = new X500Name("CN=localhost");
        X509v3CertificateBuilder server = certificate(caName, caName, serverKeys.getPublic());
        server.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        server.addExtension(Extension.keyUsage, true,
                new KeyUsage(KeyUsage.keyCertSign | KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        server.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.dNSName, "localhost")));
        X509v3CertificateBuilder client = certificate(caName, new X500Name("CN=client"), clientKeys.getPublic());
        client.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        client.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth));
        JcaContentSignerBuilder signer = new JcaContentSignerBuilder("SHA256withRSA");
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
        serverCertificate = converter.getCertificate(server.build(signer.build(serverKeys.getPrivate())));
        clientCertificate = converter.getCertificate(client.build(signer.build(serverKeys.getPrivate())));
        clientKey = (RSAPrivateKey) clientKeys.getPrivate();

        char[] password = "router".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("server", serverKeys.getPrivate(), password, new Certificate[]{serverCertificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("ca", serverCertificate);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

        serverSocket = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        serverSocket.setNeedClientAuth(true);
        Thread acceptor = new Thread(this::accept, "router-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private static X509v3CertificateBuilder certificate(X500Name issuer, X500Name subject, PublicKey key) {
        long now = System.currentTimeMillis();
        return new JcaX509v3CertificateBuilder(issuer, new BigInteger(63, new SecureRandom()),
                new Date(now - DAY), new Date(now + 3650 * DAY), subject, key);
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                sessions.add(socket);
                RouterSession session = new RouterSession(this, socket, lastSessionId.incrementAndGet());
                Thread thread = new Thread(() -> {
                    try {
                        session.run();
                    } finally {
                        sessions.remove(socket);
                    }
                }, "router-session");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /**
     * @return the port it listens on
     */
    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Closes the listening socket and every open session.
     */
    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        for (Socket socket : sessions) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /**
     * @return the QR token: a JSON object with {@code hostname} ("localhost"), {@code board}, and
     * {@code ca} (server certificate), {@code cert} (client certificate), {@code key} (PKCS#8 client
     * key), each base64 of DER
     */
    public String getToken() {
        Base64.Encoder base64 = Base64.getEncoder();
        try {
            return "{\"hostname\":\"localhost\",\"board\":\"" + state.getBoardName()
                    + "\",\"ca\":\"" + base64.encodeToString(serverCertificate.getEncoded())
                    + "\",\"cert\":\"" + base64.encodeToString(clientCertificate.getEncoded())
                    + "\",\"key\":\"" + base64.encodeToString(clientKey.getEncoded()) + "\"}";
        } catch (CertificateEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the server's certificate, which is also the CA that signed the client certificate
     */
    public X509Certificate getServerCertificate() {
        return serverCertificate;
    }

    /**
     * @return the client certificate the router accepts
     */
    public X509Certificate getClientCertificate() {
        return clientCertificate;
    }

    /**
     * @return the client certificate's private key
     */
    public RSAPrivateKey getClientKey() {
        return clientKey;
    }

    /**
     * Adds an undisplayed message with a new id and the current time.
     *
     * @param severity the severity element's text, e.g. "news", "error", "update", "restart"
     * @param body     the message text
     * @return the new message's id
     */
    public String addMessage(String severity, String body) {
        return state.addMessage(severity, body);
    }

    /**
     * @param id a message id
     * @return whether that message is marked displayed (by the data file or a display RPC)
     */
    public boolean isDisplayed(String id) {
        return state.isDisplayed(id);
    }

    /**
     * @return how many reboot RPCs it has answered
     */
    public int getRebootCount() {
        return rebootCount.get();
    }

    /**
     * @return the raw XML of every rpc received, in order (a copy)
     */
    public List<String> getReceivedRequests() {
        synchronized (receivedRequests) {
            return new ArrayList<>(receivedRequests);
        }
    }

    boolean isBase11() {
        return base11;
    }

    RouterState getState() {
        return state;
    }

    void received(String request) {
        synchronized (receivedRequests) {
            receivedRequests.add(request);
        }
    }

    void rebooted() {
        rebootCount.incrementAndGet();
    }
}
