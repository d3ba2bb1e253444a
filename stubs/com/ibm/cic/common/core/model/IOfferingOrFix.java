/* Replacement of the outside library's class, written for this project from its callers: an offering, update or fix read from a repository. */
package com.ibm.cic.common.core.model;

import java.util.Collection;
import java.util.Properties;

import com.ibm.cic.common.core.repository.IRepository;

public interface IOfferingOrFix extends IContent {
	Information getInformation();

	Properties getProperties();

	String getName();

	IRepository getRepository();

	/** The IInstallableUnits of this content. */
	Collection getInstallableUnits();

	/** The licence text, or null when there is none. */
	String getLicenseText();
}
