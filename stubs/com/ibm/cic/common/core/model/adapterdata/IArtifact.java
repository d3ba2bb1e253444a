/* Replacement of the outside library's class, written for this project from its callers: an artifact file of a repository: key (id and path), size, disk, agent-bundle flag. */
package com.ibm.cic.common.core.model.adapterdata;

import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.SimpleIdentity;
import com.ibm.cic.common.downloads.SizeInfo;

public interface IArtifact {
	Key getKey();

	ContentInfo getContentInfo();

	/** Disk number holding the file in a repository spread over disks; 1 otherwise. */
	int getDisk();

	boolean isAgentBundle();

	/** Names an artifact by its path under the repository; equal keys name the same file. */
	public static final class Key {
		private final IIdentity id;
		private final String path;

		public Key(String id, String path) {
			this.id = new SimpleIdentity(id);
			this.path = path;
		}

		public IIdentity getId() {
			return id;
		}

		public String getPath() {
			return path;
		}

		public String toUniqueString() {
			return path;
		}

		public boolean equals(Object o) {
			return o instanceof Key && path.equals(((Key) o).path);
		}

		public int hashCode() {
			return path.hashCode();
		}

		public String toString() {
			return path;
		}
	}

	public static final class ContentInfo {
		private final long size;

		public ContentInfo(long size) {
			this.size = size;
		}

		public long getSize() {
			return size;
		}

		public SizeInfo getSizeInfo() {
			return new SizeInfo(size, size);
		}
	}
}
