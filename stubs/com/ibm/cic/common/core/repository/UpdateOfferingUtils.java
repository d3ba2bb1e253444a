/* Replacement of the outside library's class, written for this project from its callers: helpers for offerings, updates and their base offerings. */
package com.ibm.cic.common.core.repository;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.osgi.framework.Version;

import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.SimpleIdentity;
import com.ibm.cic.common.core.model.proxy.IOfferingReference;

public class UpdateOfferingUtils {

	public static List getAllOfferingsUpdatesAndFixes(IRepository repo, IProgressMonitor monitor) {
		return repo.getAllContentElements(monitor);
	}

	public static boolean isUpdate(IOffering offering) {
		return offering instanceof IOfferingReference && ((IOfferingReference) offering).isUpdate();
	}

	public static IIdentity getBaseOfferingIdObject(IOffering update) {
		return isUpdate(update) ? new SimpleIdentity(((IOfferingReference) update).getBaseOfferingId()) : null;
	}

	public static Version getBaseOfferingVersionObject(IOffering update) {
		return isUpdate(update) ? new Version(((IOfferingReference) update).getBaseOfferingVersion()) : null;
	}

	/** The base of an update: from the update's own repository, else from any opened repository; or null. */
	public static IOffering findBase(IOffering update) {
		if (!isUpdate(update))
			return null;
		IIdentity id = getBaseOfferingIdObject(update);
		Version v = getBaseOfferingVersionObject(update);
		IOffering base = update.getRepository() == null ? null : update.getRepository().findOffering(id, v, null);
		return base != null ? base : RepositoryGroup.findOfferingInAllGroups(id, v);
	}
}
