/* Replacement of the outside library's class, written for this project from its callers: whether untrusted certificates are accepted for this session. */
package com.ibm.cic.common.downloads;

public class NonsecureConnectionSessionState {
	public static final NonsecureConnectionSessionState INSTANCE = new NonsecureConnectionSessionState();
	private volatile boolean fNonsecure;

	public boolean isNonsecureMode() {
		return fNonsecure;
	}

	public void setNonsecureMode(boolean nonsecure) {
		fNonsecure = nonsecure;
	}
}
