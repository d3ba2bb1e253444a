/* Replacement of the outside library's class, written for this project from its callers: makes error statuses. */
package com.ibm.cic.common.core.utils;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class StatusUtil {

	public static IStatus getError(String message) {
		return new Status(IStatus.ERROR, MultiStatus.PLUGIN_ID, message == null ? "" : message); //$NON-NLS-1$
	}
}
