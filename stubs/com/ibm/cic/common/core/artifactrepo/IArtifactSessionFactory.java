/* Replacement of the outside library's class, written for this project from its callers: creates artifact sessions. */
package com.ibm.cic.common.core.artifactrepo;

public interface IArtifactSessionFactory {
	IArtifactSessionFactory INSTANCE = new IArtifactSessionFactory() {
		public IArtifactSession createArtifactSession() {
			return new IArtifactSession() {
				public void close() {
				}
			};
		}
	};

	IArtifactSession createArtifactSession();
}
