/* Replacement of the outside library's class, written for this project from its callers: the plain artifact record read from an offering file. */
package com.ibm.cic.common.core.model.adapterdata;

public class Artifact implements IArtifact {
	private final Key key;
	private final ContentInfo info;
	private final int disk;
	private final boolean agentBundle;

	public Artifact(String id, String path, long size, int disk, boolean agentBundle) {
		this.key = new Key(id, path);
		this.info = new ContentInfo(size);
		this.disk = disk;
		this.agentBundle = agentBundle;
	}

	public Key getKey() {
		return key;
	}

	public ContentInfo getContentInfo() {
		return info;
	}

	public int getDisk() {
		return disk;
	}

	public boolean isAgentBundle() {
		return agentBundle;
	}

	public boolean equals(Object o) {
		return o instanceof IArtifact && key.equals(((IArtifact) o).getKey());
	}

	public int hashCode() {
		return key.hashCode();
	}
}
