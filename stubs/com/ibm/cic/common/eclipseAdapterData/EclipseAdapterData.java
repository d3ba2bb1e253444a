/* Replacement of the outside library's class, written for this project from its callers: the adapter data of a unit: its artifacts and data elements. */
package com.ibm.cic.common.eclipseAdapterData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.ibm.cic.common.core.model.adapterdata.IAdapterData;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;

public class EclipseAdapterData implements IAdapterData {
	private final List<IArtifact> artifacts = new ArrayList<IArtifact>();
	private final List<Object> elements = new ArrayList<Object>();

	public void addArtifact(IArtifact a) {
		artifacts.add(a);
		if (a.isAgentBundle())
			elements.add(new EclipseAgentBundleData(a));
	}

	public Collection getArtifacts() {
		return artifacts;
	}

	/** One EclipseAgentBundleData per agent-bundle artifact. */
	public Collection getDataElements() {
		return elements;
	}
}
