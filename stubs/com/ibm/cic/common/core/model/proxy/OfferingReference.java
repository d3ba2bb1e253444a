/* Replacement of the outside library's class, written for this project from its callers: an offering or update read from an offering file. */
package com.ibm.cic.common.core.model.proxy;

public class OfferingReference extends ContentReference implements IOfferingReference {

	public boolean isUpdate() {
		return baseId != null;
	}

	public String getBaseOfferingId() {
		return baseId;
	}

	public String getBaseOfferingVersion() {
		return baseVersion;
	}
}
