package cz.selteza.netconf.transport.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server only through the certificate it is given: the server's certificate must be
 * that certificate or be issued (signed) by it.
 */
public class OwnTrustManager implements X509TrustManager {

	private final X509Certificate trusted;

	/**
	 * @param trusted	the server's certificate or the certificate of its issuer
	 */
	public OwnTrustManager(X509Certificate trusted) {
		this.trusted = trusted;
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		throw new CertificateException("Clients are not checked.");
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (chain == null || chain.length == 0) {
			throw new CertificateException("The server sent no certificate.");
		}
		X509Certificate server = chain[0];
		server.checkValidity();
		if (server.equals(trusted)) {
			return;
		}
		if (server.getIssuerX500Principal().equals(trusted.getSubjectX500Principal())) {
			try {
				server.verify(trusted.getPublicKey());
				return;
			} catch (Exception e) {
				throw new CertificateException("The server's certificate is not signed by the trusted certificate.", e);
			}
		}
		throw new CertificateException("The server's certificate is not trusted.");
	}

	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[] { trusted };
	}
}
