/* Replacement of the outside library's class, written for this project from its callers: a logger; debug lines go to System.out when the system property ros.debug is set. */
package com.ibm.cic.common.logging;

public class Logger {

	private final String name;

	private Logger(String name) {
		this.name = name;
	}

	public static Logger getLogger(Class c) {
		return new Logger(c.getName());
	}

	public void debug(String message) {
		if (System.getProperty("ros.debug") != null) { //$NON-NLS-1$
			System.out.println("[DEBUG] " + name + ": " + message); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
