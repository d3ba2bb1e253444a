/* Replacement of the outside library's class, written for this project from its callers: common constants. */
package com.ibm.cic.common.core.definitions;

public interface CommonDef {

	String EOL = System.getProperty("line.separator", "\n"); //$NON-NLS-1$ //$NON-NLS-2$
}
