/* Replacement of the outside library's class, written for this project from its callers: finds disk N of a disk set, asking the registered prompter when it is not where expected. */
package com.ibm.cic.common.core.volrepo;

import com.ibm.cic.common.core.repository.CicFileLocation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class DiskPrompter {
	public static final DiskPrompter INSTANCE = new DiskPrompter();
	/** The file on each disk naming it: properties label, setId, disk. */
	public static final String DISK_TAG = "diskTag.inf"; //$NON-NLS-1$
	private static final String PLUGIN_ID = "com.ibm.cic.common.core"; //$NON-NLS-1$
	private volatile IDiskChangePrompter fPrompter;

	public void setPrompter(IDiskChangePrompter prompter) {
		fPrompter = prompter;
	}

	/**
	 * Returns expectedFolder if its diskTag.inf names setId and diskNum; otherwise asks the
	 * prompter and returns the folder the user chose (validated the same way), or null.
	 */
	public synchronized File askForDisk(File expectedFolder, final String label, final String setId, final int diskNum) {
		if (check(expectedFolder, setId, diskNum).isOK())
			return expectedFolder;
		IDiskChangePrompter p = fPrompter;
		if (p == null)
			return null;
		final File[] accepted = new File[1];
		IDiskInsertedValidator validator = new IDiskInsertedValidator() {
			public IStatus validateDisk(File folder) {
				IStatus st = check(folder, setId, diskNum);
				if (st.isOK())
					accepted[0] = folder;
				return st;
			}
		};
		IStatus st = p.promptInsertDisk(validator, new CicFileLocation(expectedFolder.getAbsolutePath()), label, setId, diskNum);
		if (st == null || !st.isOK())
			return null;
		return accepted[0];
	}

	/** OK when folder/diskTag.inf has the given setId and disk number. */
	public static IStatus check(File folder, String setId, int diskNum) {
		File tag = new File(folder, DISK_TAG);
		if (!tag.isFile())
			return error("The folder " + folder + " does not hold disk " + diskNum + " (no " + DISK_TAG + ")."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		Properties p = new Properties();
		try {
			InputStream in = new FileInputStream(tag);
			try {
				p.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return error(e.getLocalizedMessage());
		}
		String disk = p.getProperty("disk", "").trim(); //$NON-NLS-1$ //$NON-NLS-2$
		if (setId != null && !setId.equals(p.getProperty("setId", "").trim()) || !disk.equals(String.valueOf(diskNum))) //$NON-NLS-1$ //$NON-NLS-2$
			return error("The folder " + folder + " holds disk " + disk + " of " + p.getProperty("label", "another set") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
					+ ", not disk " + diskNum + '.'); //$NON-NLS-1$
		return Status.OK_STATUS;
	}

	private static IStatus error(String msg) {
		return new Status(IStatus.ERROR, PLUGIN_ID, msg);
	}
}
