/* Replacement of the outside library's class, written for this project from its callers: holds the registered nonsecure-connection prompter. */
package com.ibm.cic.common.downloads;

public class NonsecureConnectionPrompter {
	public static final NonsecureConnectionPrompter INSTANCE = new NonsecureConnectionPrompter();
	private volatile INonsecureConnectionPrompter fPrompter;

	public INonsecureConnectionPrompter getPrompter() {
		return fPrompter;
	}

	public void setPrompter(INonsecureConnectionPrompter prompter) {
		fPrompter = prompter;
	}
}
