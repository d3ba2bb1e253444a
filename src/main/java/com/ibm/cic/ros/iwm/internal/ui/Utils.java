/*
 * Builds, once at class load, the Properties sent with every IWM notification, holding a fixed
 * executable description and an operating system name. getIwmMessageProperties hands out that same
 * instance on each call, so a change made by any caller is seen by all later notifications.
 */
package com.ibm.cic.ros.iwm.internal.ui;

import com.ibm.cic.common.core.preferences.CicCommonSettings;

import java.util.Properties;

import org.eclipse.core.runtime.Platform;

public class Utils {

	private static Properties iwmMessageProperties;
	
	private static String PU_DESCRIPTION = "Packaging Utility"; //$NON-NLS-1$
	
	static {
		iwmMessageProperties = new Properties();
		
		iwmMessageProperties.setProperty("executableName", getPUVersionDescription()); //$NON-NLS-1$
		iwmMessageProperties.setProperty("os", getOS()); //$NON-NLS-1$
	}
	
	private static String getPUVersionDescription() {
		return PU_DESCRIPTION;
	}

	private static String getOS() {
		String os = Platform.getOS();
		// On win32 the name is refined to vista, win2008server or winxp, tested in that order. Any
		// other Windows version, and every other platform, gets the raw Platform.getOS() value.
		if (os.equals(Platform.OS_WIN32)) {
			if (CicCommonSettings.isWindowsVista()) {
				return "vista"; //$NON-NLS-1$
			} else if (CicCommonSettings.isWindows2008Server()) {
				return "win2008server"; //$NON-NLS-1$
			} else if (CicCommonSettings.isWindowsXP()) {
				return "winxp"; //$NON-NLS-1$
			}
		}
		return os;
	}

	public static Properties getIwmMessageProperties() {
		return iwmMessageProperties;
	}	
}
