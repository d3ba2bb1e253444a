/* Replacement of the outside library's class, written for this project from its callers: an opened repository: its offerings, updates, fixes and artifacts. */
package com.ibm.cic.common.core.repository;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.osgi.framework.Version;

import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IOfferingOrFix;

public interface IRepository extends IAdaptable {
	/** The folder path or URL as the user typed it, without a trailing slash. */
	String getLocationStr();

	ICicLocation getLocation();

	IRepositoryInfo getRepositoryInfo();

	String getName();

	boolean isWritable();

	/** OK when every offering file could be read. */
	IStatus getStatus(boolean refresh, IProgressMonitor monitor);

	/** All offerings, updates and fixes. */
	List getAllContentElements(IProgressMonitor monitor);

	/** The updates whose base is the offering id and version. */
	List<IOffering> getAllUpdates(IIdentity baseId, Version baseVersion, IProgressMonitor monitor);

	List getAllFixes(IProgressMonitor monitor);

	/** The offering or update with this id and version, or null. */
	IOffering findOffering(IIdentity id, Version version, IProgressMonitor monitor);

	IOffering findUpdate(IIdentity id, Version version, IProgressMonitor monitor);

	/** Writes the metadata of an offering, update or fix into this repository; returns the added content. */
	IContent addContent(IContent content) throws IOException;

	/** Makes the copied update a plain offering (with its base's other units) when its base is not here. */
	void unsetUpdateOffering(IOffering update);

	/** Removes the offering file of that offering or fix. */
	IStatus deleteContent(IOfferingOrFix content) throws IOException;

	/** Reads the repository again from its location. */
	void refresh();
}
