/* Replacement of the outside library's class, written for this project from its callers: status codes of repository operations. */
package com.ibm.cic.common.core.repository;

import org.eclipse.core.runtime.IStatus;

public class StatusCodes {
	public static final int CONTENT_NOT_FOUND = 404;

	public static boolean isContentNotFound(IStatus status) {
		if (status.getCode() == CONTENT_NOT_FOUND)
			return true;
		for (IStatus c : status.getChildren())
			if (isContentNotFound(c))
				return true;
		return false;
	}
}
