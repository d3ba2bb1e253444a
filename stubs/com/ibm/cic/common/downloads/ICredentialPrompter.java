/* Replacement of the outside library's interface, written for this project from its callers: asks the user for a user id and password. */
package com.ibm.cic.common.downloads;

import org.eclipse.core.runtime.IStatus;

public interface ICredentialPrompter {
	/** Returns OK with ret[0] set, CANCEL, or null when nothing was asked. */
	IStatus askUserIdAndPassword(ICredentialValidator validator, String connectMessage, CredentialRequested requested,
			CredentialInfo previous, CredentialInfo[] ret);
}
