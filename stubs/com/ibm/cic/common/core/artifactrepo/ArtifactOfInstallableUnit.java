/* Replacement of the outside library's class, written for this project from its callers: an artifact together with the installable unit that names it. */
package com.ibm.cic.common.core.artifactrepo;

import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;

public class ArtifactOfInstallableUnit {
	private final IInstallableUnit unit;
	private final IArtifact artifact;

	public ArtifactOfInstallableUnit(IInstallableUnit unit, IArtifact artifact) {
		this.unit = unit;
		this.artifact = artifact;
	}

	public IInstallableUnit getInstallableUnit() {
		return unit;
	}

	public IArtifact getArtifact() {
		return artifact;
	}
}
