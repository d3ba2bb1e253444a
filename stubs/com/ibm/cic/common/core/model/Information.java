/* Replacement of the outside library's class, written for this project from its callers: display version and description of an offering or fix. */
package com.ibm.cic.common.core.model;

public class Information {
	private final String version;
	private final String description;

	public Information(String version, String description) {
		this.version = version;
		this.description = description;
	}

	public String getVersion() {
		return version;
	}

	public String getDescription() {
		return description;
	}
}
