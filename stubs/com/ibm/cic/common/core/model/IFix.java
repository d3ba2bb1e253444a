/* Replacement of the outside library's class, written for this project from its callers: a fix naming the offering id and version it applies to. */
package com.ibm.cic.common.core.model;

import org.osgi.framework.Version;

public interface IFix extends IOfferingOrFix {
	IIdentity getOfferingId();

	Version getOfferingVersion();
}
