/* Replacement of the outside library's class, written for this project from its callers: operating system checks from the os.name property. */
package com.ibm.cic.common.core.preferences;

public class CicCommonSettings {

	private static String os() {
		return System.getProperty("os.name", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static boolean isWindowsVista() {
		return os().equalsIgnoreCase("Windows Vista"); //$NON-NLS-1$
	}

	public static boolean isWindows2008Server() {
		return os().equalsIgnoreCase("Windows Server 2008"); //$NON-NLS-1$
	}

	public static boolean isWindowsXP() {
		return os().equalsIgnoreCase("Windows XP"); //$NON-NLS-1$
	}
}
