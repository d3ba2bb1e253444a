/* Replacement of the outside library's class, written for this project from its callers: reads artifact files of a repository. */
package com.ibm.cic.common.core.artifactrepo.impl;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;

public interface IArtifactGet {
	/** OK when the repository holds the artifact's file, else a status StatusCodes.isContentNotFound accepts. */
	IStatus existsArtifact(IArtifactSession session, IArtifact artifact, IProgressMonitor monitor);

	/** Copies the artifact's file to the given path. */
	IStatus getArtifactFile(IArtifactSession session, IArtifact artifact, IPath target, IProgressMonitor monitor);
}
