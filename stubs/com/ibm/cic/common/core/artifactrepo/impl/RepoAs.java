/* Replacement of the outside library's class, written for this project from its callers: views a repository as an artifact reader. */
package com.ibm.cic.common.core.artifactrepo.impl;

import com.ibm.cic.common.core.repository.IRepository;

public class RepoAs {
	/** The repository as IArtifactGet, or null when it cannot read artifacts. */
	public static IArtifactGet IArtifactGet(IRepository repo) {
		return repo instanceof IArtifactGet ? (IArtifactGet) repo : null;
	}
}
