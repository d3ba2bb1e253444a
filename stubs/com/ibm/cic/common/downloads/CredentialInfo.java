/* Replacement of the outside library's class, written for this project from its callers: a user id, password and whether to save them. */
package com.ibm.cic.common.downloads;

public class CredentialInfo {
	private final String fUser;
	private final String fPassword;
	private final boolean fSave;

	public CredentialInfo(String user, String password, boolean save) {
		fUser = user == null ? "" : user; //$NON-NLS-1$
		fPassword = password == null ? "" : password; //$NON-NLS-1$
		fSave = save;
	}

	public String getUser() {
		return fUser;
	}

	public String getPassword() {
		return fPassword;
	}

	public boolean isSave() {
		return fSave;
	}
}
