/* Replacement of the outside library's class, written for this project from its callers: the https socket factory whose trust check falls back to the nonsecure-mode settings and the user's answer. */
package com.ibm.cic.common.downloads;

import com.ibm.cic.common.core.downloads.RememberDownloadUserPrompts;
import com.ibm.cic.common.core.preferences.CicPreferenceManager;
import com.ibm.cic.common.core.preferences.ICicPreferenceConstants;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

public class NonsecureConnectionManager {
	public static final NonsecureConnectionManager INSTANCE = new NonsecureConnectionManager();
	private SSLSocketFactory fFactory;

	/** A new factory per "session": pooled connections of an older factory are not reused. */
	public synchronized SSLSocketFactory getSocketFactory() throws IOException {
		if (fFactory == null) {
			try {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init((KeyStore) null);
				X509ExtendedTrustManager def = null;
				for (TrustManager tm : tmf.getTrustManagers())
					if (def == null && tm instanceof X509ExtendedTrustManager)
						def = (X509ExtendedTrustManager) tm;
				SSLContext ctx = SSLContext.getInstance("TLS"); //$NON-NLS-1$
				ctx.init(null, new TrustManager[] { new PromptingTrustManager(def) }, null);
				fFactory = ctx.getSocketFactory();
			} catch (GeneralSecurityException e) {
				throw new IOException(e.getLocalizedMessage(), e);
			}
		}
		return fFactory;
	}

	/** Drops the socket factory, so pooled https connections and SSL sessions are not reused. */
	public synchronized void dropConnections() {
		fFactory = null;
	}

	static boolean isNonsecureAllowed() {
		CicPreferenceManager pm = CicPreferenceManager.getInstance();
		return NonsecureConnectionSessionState.INSTANCE.isNonsecureMode()
				|| pm.getBoolean(ICicPreferenceConstants.SSL_NONSECURE_MODE.key());
	}

	static synchronized void untrusted(String host, X509Certificate[] chain, String authType, CertificateException e)
			throws CertificateException {
		if (isNonsecureAllowed())
			return;
		INonsecureConnectionPrompter p = NonsecureConnectionPrompter.INSTANCE.getPrompter();
		String key = "ssl:" + host; //$NON-NLS-1$
		if (p == null || RememberDownloadUserPrompts.isPromptCanceled(key))
			throw e;
		StringBuilder msg = new StringBuilder();
		msg.append("The certificate of ").append(host).append(" is not trusted: ").append(e.getLocalizedMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		if (chain != null && chain.length > 0) {
			X509Certificate c = chain[0];
			msg.append("\nSubject: ").append(c.getSubjectX500Principal().getName()) //$NON-NLS-1$
					.append("\nIssuer: ").append(c.getIssuerX500Principal().getName()) //$NON-NLS-1$
					.append("\nValid from ").append(c.getNotBefore()).append(" to ").append(c.getNotAfter()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		CertificateException shown = new CertificateException(msg.toString(), e);
		int rc = p.promptEnterNonsecureSSLMode(host, chain, authType, shown);
		if (rc == INonsecureConnectionPrompter.MODE_SESSION) {
			NonsecureConnectionSessionState.INSTANCE.setNonsecureMode(true);
		} else if (rc == INonsecureConnectionPrompter.MODE_PERMANENT) {
			NonsecureConnectionSessionState.INSTANCE.setNonsecureMode(false);
			CicPreferenceManager pm = CicPreferenceManager.getInstance();
			pm.setBoolean(ICicPreferenceConstants.SSL_NONSECURE_MODE, true);
			pm.getCurrentPreferenceHandler().save();
		} else {
			RememberDownloadUserPrompts.promptCanceled(key, false);
			throw e;
		}
	}

	private static String host(SSLSession s) {
		return s == null ? null : s.getPeerHost();
	}

	private static class PromptingTrustManager extends X509ExtendedTrustManager {
		private final X509ExtendedTrustManager fDef;

		PromptingTrustManager(X509ExtendedTrustManager def) {
			fDef = def;
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
			try {
				fDef.checkServerTrusted(chain, authType, socket);
			} catch (CertificateException e) {
				untrusted(socket instanceof SSLSocket ? host(((SSLSocket) socket).getHandshakeSession()) : null, chain, authType, e);
			}
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
			try {
				fDef.checkServerTrusted(chain, authType, engine);
			} catch (CertificateException e) {
				untrusted(engine == null ? null : engine.getPeerHost(), chain, authType, e);
			}
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			try {
				fDef.checkServerTrusted(chain, authType);
			} catch (CertificateException e) {
				untrusted(null, chain, authType, e);
			}
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
			fDef.checkClientTrusted(chain, authType, socket);
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
			fDef.checkClientTrusted(chain, authType, engine);
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			fDef.checkClientTrusted(chain, authType);
		}

		public X509Certificate[] getAcceptedIssuers() {
			return fDef.getAcceptedIssuers();
		}
	}
}
