/* Replacement of the outside library's class, written for this project from its callers: while one is alive, cancelled or refused prompts are not asked again and are reported. */
package com.ibm.cic.common.core.downloads;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RememberDownloadUserPrompts {
	private static final List<RememberDownloadUserPrompts> ACTIVE = new ArrayList<RememberDownloadUserPrompts>();
	private static final Set<String> CANCELED = new HashSet<String>();
	private boolean fCanceled;

	public RememberDownloadUserPrompts() {
		synchronized (ACTIVE) {
			ACTIVE.add(this);
		}
	}

	/** Ends this scope; when no scope is left, cancelled prompts may be asked again. */
	public void forget() {
		synchronized (ACTIVE) {
			ACTIVE.remove(this);
			if (ACTIVE.isEmpty())
				CANCELED.clear();
		}
	}

	public boolean hasCredentialCancelations() {
		synchronized (ACTIVE) {
			return fCanceled;
		}
	}

	/** Records that the prompt for key (a credential or certificate question) was cancelled. */
	public static void promptCanceled(String key, boolean credential) {
		synchronized (ACTIVE) {
			if (ACTIVE.isEmpty())
				return;
			CANCELED.add(key);
			if (credential) {
				for (RememberDownloadUserPrompts r : ACTIVE)
					r.fCanceled = true;
			}
		}
	}

	public static boolean isPromptCanceled(String key) {
		synchronized (ACTIVE) {
			return CANCELED.contains(key);
		}
	}
}
