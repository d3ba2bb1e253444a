/* Replacement of the outside library's class, written for this project from its callers: what credentials are asked for (site or proxy, host, realm). */
package com.ibm.cic.common.downloads;

public class CredentialRequested {
	private final String fHost;
	private final int fPort;
	private final String fRealm;
	private final boolean fProxy;

	public CredentialRequested(String host, int port, String realm, boolean proxy) {
		fHost = host;
		fPort = port;
		fRealm = realm;
		fProxy = proxy;
	}

	public String getHost() {
		return fHost;
	}

	public String getRealm() {
		return fRealm;
	}

	public boolean isProxy() {
		return fProxy;
	}

	/** The key under which the credentials are stored: one per server (or proxy) and port. */
	public String getKey() {
		return (fProxy ? "proxy:" : "site:") + fHost + ':' + fPort; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
