/* Replacement of the outside library's class, written for this project from its callers: an offering that may be an update naming its base offering. */
package com.ibm.cic.common.core.model.proxy;

import com.ibm.cic.common.core.model.IOffering;

public interface IOfferingReference extends IOffering {
	boolean isUpdate();

	/** Base offering id of an update, null otherwise. */
	String getBaseOfferingId();

	String getBaseOfferingVersion();
}
