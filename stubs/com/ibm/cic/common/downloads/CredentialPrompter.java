/* Replacement of the outside library's class, written for this project from its callers: asks the registered prompter for credentials and stores the answer. */
package com.ibm.cic.common.downloads;

import com.ibm.cic.common.core.downloads.RememberDownloadUserPrompts;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;

public class CredentialPrompter {
	public static final CredentialPrompter INSTANCE = new CredentialPrompter();
	private volatile ICredentialPrompter fPrompter;

	public ICredentialPrompter getPrompter() {
		return fPrompter;
	}

	public void setPrompter(ICredentialPrompter prompter) {
		fPrompter = prompter;
	}

	/**
	 * Asks for credentials (one prompt at a time). Returns the accepted credentials (also put in the
	 * CredentialStore), or null when no prompter is registered; a cancelled prompt is recorded for
	 * RememberDownloadUserPrompts and throws OperationCanceledException.
	 */
	public synchronized CredentialInfo askCredentials(ICredentialValidator validator, String message,
			CredentialRequested requested, CredentialInfo previous) {
		String key = requested.getKey();
		if (RememberDownloadUserPrompts.isPromptCanceled(key))
			throw new OperationCanceledException();
		ICredentialPrompter p = fPrompter;
		if (p == null)
			return null;
		CredentialInfo[] ret = new CredentialInfo[1];
		IStatus st = p.askUserIdAndPassword(validator, message, requested, previous, ret);
		if (st == null || st.getSeverity() == IStatus.CANCEL || ret[0] == null) {
			RememberDownloadUserPrompts.promptCanceled(key, true);
			throw new OperationCanceledException();
		}
		if (!st.isOK())
			return null;
		CredentialStore.INSTANCE.put(key, ret[0]);
		return ret[0];
	}
}
