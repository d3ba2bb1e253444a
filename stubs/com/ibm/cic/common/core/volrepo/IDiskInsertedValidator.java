/* Replacement of the outside library's interface, written for this project from its callers: checks that a chosen folder holds the expected disk. */
package com.ibm.cic.common.core.volrepo;

import java.io.File;

import org.eclipse.core.runtime.IStatus;

public interface IDiskInsertedValidator {
	IStatus validateDisk(File folder);
}
