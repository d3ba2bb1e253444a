package com.ibm.cic.ros.ui.internal.copy;

import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.ros.ui.internal.model.ContentSelectionBasedModel;

import java.io.File;

/**
 * The copy wizard's state: the selected versions, the target folder, the space the selected
 * artifacts need and the space free at the target.
 */
public class CopyModel extends ContentSelectionBasedModel {

	private File fTarget;
	private long fRequiredSpace;
	private long fTargetAvailableSpace;
	/**
	 * Never null: it starts empty, and setArtifacts turns null into an empty array.
	 */
	private IArtifact[] fArtifacts = new IArtifact[0];

	/**
	 * The target repository folder, or null when none valid is chosen.
	 */
	public File getTarget() {
		return this.fTarget;
	}

	public void setTarget(File target) {
		// Passing null clears the target.
		this.fTarget = target;
	}

	public long getRequiredSpace() {
		return this.fRequiredSpace;
	}

	public void setRequiredSpace(long space) {
		// Stored as given; no comparison with the free space is made here.
		this.fRequiredSpace = space;
	}

	public long getTargetAvailableSpace() {
		return this.fTargetAvailableSpace;
	}

	public void setTargetAvailableSpace(long space) {
		this.fTargetAvailableSpace = space;
	}

	public IArtifact[] getArtifacts() {
		return this.fArtifacts;
	}

	public void setArtifacts(IArtifact[] artifacts) {
		this.fArtifacts = artifacts == null ? new IArtifact[0] : artifacts;
	}

}
