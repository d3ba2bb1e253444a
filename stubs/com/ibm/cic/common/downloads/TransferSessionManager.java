/* Replacement of the outside library's class, written for this project from its callers: opens http(s) and file streams with the proxy preferences, basic authentication and the nonsecure-SSL prompt. */
package com.ibm.cic.common.downloads;

import com.ibm.cic.common.core.preferences.CicPreferenceManager;
import com.ibm.cic.common.core.preferences.ICicPreferenceConstants.ProxyPreferences;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;

public class TransferSessionManager {
	public static final TransferSessionManager INSTANCE = new TransferSessionManager();
	private static final String PLUGIN_ID = "com.ibm.cic.common.downloads"; //$NON-NLS-1$
	private static final int TIMEOUT = 30000;

	/**
	 * Opens url for reading. http and https go through the proxy of the preferences; a 401 asks
	 * for credentials (checked against the server before the prompt closes) until they work or
	 * the prompt is cancelled (OperationCanceledException). Other URLs are opened plainly.
	 */
	public InputStream openStream(String url, IProgressMonitor monitor) throws IOException {
		URL u = new URL(url);
		if (!isHttp(u))
			return u.openStream();
		JavaProxyAuthenticator auth = JavaProxyAuthenticator.INSTANCE;
		auth.beginRequest();
		try {
			CredentialInfo cred = CredentialStore.INSTANCE.get(siteRequest(u, null).getKey());
			for (int redirects = 0;;) {
				if (monitor != null && monitor.isCanceled())
					throw new OperationCanceledException();
				HttpURLConnection c = null;
				int rc;
				try {
					c = connect(u, cred);
					rc = c.getResponseCode();
				} catch (IOException e) {
					if (auth.wasCanceled())
						throw new OperationCanceledException();
					throw e;
				}
				if (rc == HttpURLConnection.HTTP_UNAUTHORIZED) {
					drain(c);
					final URL fu = u;
					ICredentialValidator validator = new ICredentialValidator() {
						public IStatus validate(CredentialInfo info) {
							return check(fu, info);
						}
					};
					CredentialRequested req = siteRequest(u, realm(c.getHeaderField("WWW-Authenticate"))); //$NON-NLS-1$
					String msg = "The server " + u.getHost() + " requires a user name and password" //$NON-NLS-1$ //$NON-NLS-2$
							+ (req.getRealm() == null ? "." : " (" + req.getRealm() + ")."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					cred = CredentialPrompter.INSTANCE.askCredentials(validator, msg, req, cred);
					if (cred == null)
						throw new IOException(url + ": " + rc + ' ' + c.getResponseMessage()); //$NON-NLS-1$
					continue;
				}
				if (rc >= 300 && rc < 400 && c.getHeaderField("Location") != null && redirects++ < 5) { //$NON-NLS-1$
					// redirects between http and https are not followed by the JVM
					drain(c);
					URL next = new URL(u, c.getHeaderField("Location")); //$NON-NLS-1$
					if (!next.getHost().equals(u.getHost()) || next.getPort() != u.getPort())
						cred = CredentialStore.INSTANCE.get(siteRequest(next, null).getKey());
					u = next;
					continue;
				}
				if (rc == HttpURLConnection.HTTP_PROXY_AUTH && auth.wasCanceled()) {
					drain(c);
					throw new OperationCanceledException();
				}
				if (rc >= 400) {
					drain(c);
					if (rc == HttpURLConnection.HTTP_NOT_FOUND || rc == HttpURLConnection.HTTP_GONE)
						throw new FileNotFoundException(url);
					throw new IOException(url + ": " + rc + ' ' + c.getResponseMessage()); //$NON-NLS-1$
				}
				return c.getInputStream();
			}
		} finally {
			auth.endRequest();
		}
	}

	/** Checks credentials against the server (called by the prompt, maybe on the UI thread). */
	IStatus check(URL u, CredentialInfo info) {
		boolean outer = JavaProxyAuthenticator.INSTANCE.inRequest();
		if (!outer)
			JavaProxyAuthenticator.INSTANCE.beginRequest();
		try {
			HttpURLConnection c = connect(u, info);
			int rc = c.getResponseCode();
			drain(c);
			if (rc == HttpURLConnection.HTTP_UNAUTHORIZED || rc == HttpURLConnection.HTTP_FORBIDDEN)
				return new Status(IStatus.ERROR, PLUGIN_ID, "The user name or password is not accepted by " + u.getHost() + '.'); //$NON-NLS-1$
			return Status.OK_STATUS;
		} catch (IOException e) {
			return new Status(IStatus.ERROR, PLUGIN_ID, e.getLocalizedMessage(), e);
		} finally {
			if (!outer)
				JavaProxyAuthenticator.INSTANCE.endRequest();
		}
	}

	private static boolean isHttp(URL u) {
		return "http".equals(u.getProtocol()) || "https".equals(u.getProtocol()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static CredentialRequested siteRequest(URL u, String realm) {
		return new CredentialRequested(u.getHost(), u.getPort() < 0 ? u.getDefaultPort() : u.getPort(), realm, false);
	}

	private static String realm(String header) {
		if (header == null)
			return null;
		int i = header.indexOf("realm=\""); //$NON-NLS-1$
		if (i < 0)
			return null;
		int j = header.indexOf('"', i + 7);
		return j < 0 ? null : header.substring(i + 7, j);
	}

	private static void drain(HttpURLConnection c) {
		try {
			InputStream in = c.getErrorStream();
			if (in == null && c.getResponseCode() < 400)
				in = c.getInputStream();
			if (in != null) {
				byte[] b = new byte[4096];
				while (in.read(b) >= 0) {
					// discard, so the connection can be reused
				}
				in.close();
			}
		} catch (IOException e) {
			c.disconnect();
		}
	}

	private HttpURLConnection connect(URL u, CredentialInfo cred) throws IOException {
		HttpURLConnection c = (HttpURLConnection) u.openConnection(proxy());
		c.setConnectTimeout(TIMEOUT);
		c.setReadTimeout(TIMEOUT);
		c.setInstanceFollowRedirects(true);
		if (c instanceof HttpsURLConnection)
			((HttpsURLConnection) c).setSSLSocketFactory(NonsecureConnectionManager.INSTANCE.getSocketFactory());
		if (cred != null) {
			String up = cred.getUser() + ':' + cred.getPassword();
			c.setRequestProperty("Authorization", "Basic " //$NON-NLS-1$ //$NON-NLS-2$
					+ Base64.getEncoder().encodeToString(up.getBytes(StandardCharsets.UTF_8)));
		}
		return c;
	}

	/** The proxy of the preferences ("http" keys, used for http and https): none, HTTP or SOCKS. */
	Proxy proxy() {
		CicPreferenceManager pm = CicPreferenceManager.getInstance();
		if (!pm.getBoolean(ProxyPreferences.getProxyEnabled("http").key())) //$NON-NLS-1$
			return Proxy.NO_PROXY;
		String host = pm.getString(ProxyPreferences.getProxyHost("http").key()); //$NON-NLS-1$
		if (host == null || host.trim().length() == 0)
			return Proxy.NO_PROXY;
		boolean socks = pm.getBoolean(ProxyPreferences.getProxyUseSocks("http").key()); //$NON-NLS-1$
		int port = socks ? 1080 : 8080;
		try {
			port = Integer.parseInt(pm.getString(ProxyPreferences.getProxyPort("http").key()).trim()); //$NON-NLS-1$
		} catch (RuntimeException e) {
			// keep the usual port
		}
		return new Proxy(socks ? Proxy.Type.SOCKS : Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host.trim(), port));
	}

	/** Ends the default session: pooled https connections are dropped and opened anew. */
	public void closeDefaultSession() {
		NonsecureConnectionManager.INSTANCE.dropConnections();
	}
}
