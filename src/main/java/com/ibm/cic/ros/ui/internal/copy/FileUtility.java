package com.ibm.cic.ros.ui.internal.copy;

import java.io.File;
import java.nio.file.Files;

/**
 * File helpers for the copy wizard.
 */
public class FileUtility {

	private FileUtility() {
	}

	/**
	 * Deletes the file or folder with everything in it; links are removed, not followed.
	 *
	 * @return true if nothing is left
	 */
	public static boolean deleteDir(File dir) {
		// Links are not entered, so deleting a link never deletes what it points to.
		if (dir.isDirectory() && !Files.isSymbolicLink(dir.toPath())) {
			File[] children = dir.listFiles();
			if (children != null) {
				for (int i = 0; i < children.length; i++)
					deleteDir(children[i]);
			}
		}
		// Also true when the file was already gone; if a child could not be deleted, the folder
		// delete fails and the result is false.
		return dir.delete() || !dir.exists();
	}

}
