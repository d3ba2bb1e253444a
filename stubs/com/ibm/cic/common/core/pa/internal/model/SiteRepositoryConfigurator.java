/* Stand-in of the outside library's class, written for this project from its callers: the PPA site (a sign-in service) is a plain folder or URL on this machine, set by the system property ros.ppa.url (default <user.home>/ppa). */
package com.ibm.cic.common.core.pa.internal.model;

import java.io.File;

public class SiteRepositoryConfigurator {

	public static final String URL_PROPERTY = "ros.ppa.url"; //$NON-NLS-1$

	/** The PPA index location, without a trailing slash. */
	public static String getIbmPassportAdvantageSiteUrl() {
		String url = System.getProperty(URL_PROPERTY);
		if (url == null || url.trim().length() == 0) {
			url = new File(System.getProperty("user.home"), "ppa").getPath(); //$NON-NLS-1$ //$NON-NLS-2$
		}
		url = url.trim();
		while (url.length() > 1 && (url.endsWith("/") || url.endsWith("\\"))) { //$NON-NLS-1$ //$NON-NLS-2$
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	/** Site N's repository is the sub-folder of the index named prefix + N. */
	public static String getSiteNumberPrefix() {
		return "site"; //$NON-NLS-1$
	}
}
