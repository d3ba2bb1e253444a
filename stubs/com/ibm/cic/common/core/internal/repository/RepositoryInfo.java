/* Replacement of the outside library's class, written for this project from its callers: name and location of a repository. */
package com.ibm.cic.common.core.internal.repository;

import com.ibm.cic.common.core.repository.ICicLocation;
import com.ibm.cic.common.core.repository.IRepositoryInfo;

public class RepositoryInfo implements IRepositoryInfo {
	private String name;
	private final ICicLocation location;

	public RepositoryInfo(String name, ICicLocation location) {
		this.name = name;
		this.location = location;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ICicLocation getLocation() {
		return location;
	}

	public String getLocationStr() {
		return location.toString();
	}
}
