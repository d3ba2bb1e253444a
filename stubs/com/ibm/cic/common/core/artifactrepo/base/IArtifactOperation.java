/* Replacement of the outside library's class, written for this project from its callers: an operation on artifacts and its per-artifact record. */
package com.ibm.cic.common.core.artifactrepo.base;

import org.eclipse.core.runtime.IStatus;

import com.ibm.cic.common.core.model.adapterdata.IArtifact;

public interface IArtifactOperation {
	public interface IArtifactOperationRecord {
		IArtifact getArtifact();

		IStatus getTotalStatus();
	}
}
