/* Replacement of the outside library's class, written for this project from its callers: a fix read from an offering file. */
package com.ibm.cic.common.core.model.proxy;

import org.osgi.framework.Version;

import com.ibm.cic.common.core.model.IFix;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.SimpleIdentity;

public class FixReference extends ContentReference implements IFix {

	public IIdentity getOfferingId() {
		return baseId == null ? null : new SimpleIdentity(baseId);
	}

	public Version getOfferingVersion() {
		return baseVersion == null ? null : new Version(baseVersion);
	}
}
