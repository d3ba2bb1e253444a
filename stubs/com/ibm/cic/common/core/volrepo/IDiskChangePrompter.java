/* Replacement of the outside library's interface, written for this project from its callers: asks the user to insert (or locate) a disk. */
package com.ibm.cic.common.core.volrepo;

import com.ibm.cic.common.core.repository.ICicLocation;

import org.eclipse.core.runtime.IStatus;

public interface IDiskChangePrompter {
	/** Returns OK once the validator accepted a folder, CANCEL, or null. */
	IStatus promptInsertDisk(IDiskInsertedValidator validator, ICicLocation rootDir, String diskLabel, String diskSetId, int diskNum);
}
