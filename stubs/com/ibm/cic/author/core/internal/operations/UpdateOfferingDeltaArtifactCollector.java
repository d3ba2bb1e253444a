/* Replacement of the outside library's class, written for this project from its callers: the artifacts of an update's own units and those of its base's units the update does not replace. */
package com.ibm.cic.author.core.internal.operations;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.cic.common.core.artifactrepo.ArtifactOfInstallableUnit;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IOfferingOrFix;

public class UpdateOfferingDeltaArtifactCollector {
	private final List<ArtifactOfInstallableUnit> own = new ArrayList<ArtifactOfInstallableUnit>();
	private final List<ArtifactOfInstallableUnit> notIncluded = new ArrayList<ArtifactOfInstallableUnit>();

	public static UpdateOfferingDeltaArtifactCollector collectIuArtifacts(IOffering update, IOffering base, IProgressMonitor monitor)
			throws IOException, CoreException {
		UpdateOfferingDeltaArtifactCollector c = collect(update, base);
		if (monitor != null)
			monitor.done();
		return c;
	}

	static UpdateOfferingDeltaArtifactCollector collect(IOfferingOrFix content, IOfferingOrFix base) {
		UpdateOfferingDeltaArtifactCollector c = new UpdateOfferingDeltaArtifactCollector();
		List<String> ids = new ArrayList<String>();
		for (Object o : content.getInstallableUnits()) {
			IInstallableUnit iu = (IInstallableUnit) o;
			ids.add(iu.getIdentity().getId());
			add(iu, c.own);
		}
		if (base != null)
			for (Object o : base.getInstallableUnits())
				if (!ids.contains(((IInstallableUnit) o).getIdentity().getId()))
					add((IInstallableUnit) o, c.notIncluded);
		return c;
	}

	private static void add(IInstallableUnit iu, List<ArtifactOfInstallableUnit> to) {
		for (Object a : iu.getAdapterData().getArtifacts())
			to.add(new ArtifactOfInstallableUnit(iu, (com.ibm.cic.common.core.model.adapterdata.IArtifact) a));
	}

	/** Artifacts of the update's own units (read from the update's repository). */
	public Collection<ArtifactOfInstallableUnit> getIuArtifacts() {
		return own;
	}

	/** Artifacts of the base's units the update does not replace (read from the base's repository). */
	public Collection<ArtifactOfInstallableUnit> getNotIncludedIuArtifacts() {
		return notIncluded;
	}
}
