/* Replacement of the outside library's class, written for this project from its callers: message binding, delegating to the OSGi NLS class. */
package com.ibm.cic.common.core.model.internal;

public class NLS {

	public static String bind(String message, Object binding) {
		return org.eclipse.osgi.util.NLS.bind(message, binding);
	}
}
