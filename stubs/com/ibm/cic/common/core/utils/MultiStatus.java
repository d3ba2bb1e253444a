/* Replacement of the outside library's class, written for this project from its callers: a multi-status whose severity is the highest of its children. */
package com.ibm.cic.common.core.utils;

import org.eclipse.core.runtime.IStatus;

public class MultiStatus extends org.eclipse.core.runtime.MultiStatus {

	static final String PLUGIN_ID = "com.ibm.cic.common.core"; //$NON-NLS-1$

	public MultiStatus() {
		super(PLUGIN_ID, 0, "", null); //$NON-NLS-1$
	}

	public MultiStatus(int severity, String message, IStatus[] children, Throwable exception) {
		super(PLUGIN_ID, 0, children == null ? new IStatus[0] : children, message, exception);
		if (severity > getSeverity()) {
			setSeverity(severity);
		}
	}

	public void setMessage(String message) {
		super.setMessage(message);
	}
}
