/* Replacement of the outside library's class, written for this project from its callers: a set of opened repositories. */
package com.ibm.cic.common.core.repository;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.osgi.framework.Version;

import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IOffering;

public interface IRepositoryGroup {
	List<IRepository> getRepositories();

	void removeAllRepositories();

	IOffering findOffering(IIdentity id, Version version, IProgressMonitor monitor);
}
