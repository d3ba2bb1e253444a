/* Replacement of the outside library's class, written for this project from its callers: an identity compared by its id string. */
package com.ibm.cic.common.core.model;

public class SimpleIdentity implements IIdentity {
	private final String id;

	public SimpleIdentity(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public boolean equals(Object o) {
		return o instanceof IIdentity && id.equals(((IIdentity) o).getId());
	}

	public int hashCode() {
		return id.hashCode();
	}

	public String toString() {
		return id;
	}
}
