/* Replacement of the outside library's class, written for this project from its callers: an offering or fix with all its installable units (an update adds the units of its base it does not replace). */
package com.ibm.cic.common.core.model.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.repository.UpdateOfferingUtils;

public class ContentCollection implements Iterable<Object> {
	private final List<Object> items = new ArrayList<Object>();

	/** The unused arguments (context, depth, flag) are kept for the callers' signature. */
	public ContentCollection(IOfferingOrFix content, Object context, int depth, boolean flag, IProgressMonitor monitor) {
		items.add(content);
		List<String> ids = new ArrayList<String>();
		for (Object o : content.getInstallableUnits()) {
			items.add(o);
			ids.add(((IInstallableUnit) o).getIdentity().getId());
		}
		if (content instanceof IOffering && UpdateOfferingUtils.isUpdate((IOffering) content)) {
			IOffering base = UpdateOfferingUtils.findBase((IOffering) content);
			if (base != null)
				for (Object o : base.getInstallableUnits())
					if (!ids.contains(((IInstallableUnit) o).getIdentity().getId()))
						items.add(o);
		}
		if (monitor != null)
			monitor.done();
	}

	public Iterator<Object> iterator() {
		return items.iterator();
	}
}
