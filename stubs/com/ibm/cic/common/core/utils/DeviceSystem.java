/* Replacement of the outside library's class, written for this project from its callers: free space of the device holding a path. */
package com.ibm.cic.common.core.utils;

import java.io.File;

public class DeviceSystem {

	/** Usable bytes on the device of the nearest existing folder of the file (0 when none exists). */
	public static long getFreeSpace(File file) {
		File f = file == null ? null : file.getAbsoluteFile();
		while (f != null && !f.exists()) {
			f = f.getParentFile();
		}
		return f == null ? 0 : f.getUsableSpace();
	}
}
