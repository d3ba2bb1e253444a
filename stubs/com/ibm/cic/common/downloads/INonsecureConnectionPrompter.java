/* Replacement of the outside library's interface, written for this project from its callers: asks whether to trust a server whose certificate failed the check. */
package com.ibm.cic.common.downloads;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public interface INonsecureConnectionPrompter {
	/** Accept for this session. */
	int MODE_SESSION = 1;
	/** Accept now and in later sessions (stored preference). */
	int MODE_PERMANENT = 2;
	/** Refuse the connection. */
	int MODE_REJECT = 3;

	int promptEnterNonsecureSSLMode(String host, X509Certificate[] certificates, String authType, CertificateException ce);
}
