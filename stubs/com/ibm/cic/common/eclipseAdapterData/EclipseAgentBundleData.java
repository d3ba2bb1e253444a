/* Replacement of the outside library's class, written for this project from its callers: marks an artifact of a unit as an agent bundle. */
package com.ibm.cic.common.eclipseAdapterData;

import com.ibm.cic.common.core.model.adapterdata.IArtifact;

public class EclipseAgentBundleData {
	private final IArtifact artifact;

	public EclipseAgentBundleData(IArtifact artifact) {
		this.artifact = artifact;
	}

	public IArtifact getArtifact() {
		return artifact;
	}
}
