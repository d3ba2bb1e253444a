/* Replacement of the outside library's interface, written for this project from its callers: checks credentials (e.g. against the server) before a prompt closes. */
package com.ibm.cic.common.downloads;

import org.eclipse.core.runtime.IStatus;

public interface ICredentialValidator {
	IStatus validate(CredentialInfo info);
}
