/* Replacement of the outside library's class, written for this project from its callers: name and location of a repository to open or create. */
package com.ibm.cic.common.core.repository;

public interface IRepositoryInfo {
	String getName();

	void setName(String name);

	ICicLocation getLocation();

	String getLocationStr();
}
