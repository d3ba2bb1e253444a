/* Stand-in of the outside library's class, written for this project from its callers: one PPA site (number, name, and the location of its repository). */
package com.ibm.cic.common.core.pa.internal.model;

public class Site {

	private final String number;
	private final String name;
	private final String url;

	public Site(String number, String name, String url) {
		this.number = number;
		this.name = name;
		this.url = url;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	/** The location of the site's repository: <index>/site<number>. */
	public String getUrl() {
		return url;
	}

	public String toString() {
		return number + " " + name; //$NON-NLS-1$
	}
}
