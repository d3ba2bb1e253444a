/* Replacement of the outside library's class, written for this project from its callers: opens the existing repository at a location typed by the user. */
package com.ibm.cic.common.ui.internal;

import java.io.File;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Shell;

import com.ibm.cic.common.core.repository.CicFileLocation;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.IRepositoryInfo;
import com.ibm.cic.common.core.repository.RepositoryGroup;

public class RepositoryPathResolver {

	public RepositoryPathResolver(Shell shell) {
	}

	/**
	 * Opens the repository at the location into the default group; null when the location is not a
	 * repository, cannot be read, or is read-only while a writable one is asked for. Nothing is created.
	 */
	public IRepository getRepositoryNoCreate(String location, String name, boolean mustBeWritable, boolean unused) {
		if (location == null || location.trim().length() == 0)
			return null;
		File chosen = new CicFileLocation(location).toFile();
		if (chosen != null && chosen.isFile()) // a repository.config or diskTag.inf picked with Browse: its folder
			location = chosen.getParent();
		RepositoryGroup group = RepositoryGroup.getDefault();
		try {
			IRepositoryInfo info = group.createRepositoryInfo(name, null, null, new CicFileLocation(location), null);
			if (!group.canAddExistingRepository(info, new NullProgressMonitor()).isOK())
				return null;
			IRepository repo = group.addExistingRepository(info, false);
			if (mustBeWritable && !repo.isWritable()) {
				group.removeRepository(repo);
				return null;
			}
			return repo;
		} catch (Exception e) {
			return null;
		}
	}
}
