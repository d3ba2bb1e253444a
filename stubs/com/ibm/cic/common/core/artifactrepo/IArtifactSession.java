/* Replacement of the outside library's class, written for this project from its callers: a session of artifact reads (nothing to hold open for folder repositories). */
package com.ibm.cic.common.core.artifactrepo;

public interface IArtifactSession {
	void close();
}
