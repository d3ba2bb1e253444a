/* Replacement of the outside library's class, written for this project from its callers: builds repository infos and rewrites a repository's offering index. */
package com.ibm.cic.common.core.repository;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import com.ibm.cic.common.core.internal.repository.FolderRepository;
import com.ibm.cic.common.core.internal.repository.RepositoryInfo;

public class RepositoryUtils {

	public static IRepositoryInfo createRepInfoForExistingRepository(IRepositoryGroup group, String url) {
		return new RepositoryInfo(null, new CicFileLocation(url));
	}

	/** The location is url + "/" + prefixedSiteNo. */
	public static IRepositoryInfo createRepInfoForExistingRepository(IRepositoryGroup group, String name, Object unused1,
			Object unused2, String url, String prefixedSiteNo) {
		return new RepositoryInfo(name, new CicFileLocation(new CicFileLocation(url) + "/" + prefixedSiteNo));
	}

	public static IRepositoryInfo createRepInfoForNewRepository(IRepositoryGroup group, String location) {
		return new RepositoryInfo(null, new CicFileLocation(location));
	}

	/** Rewrites offerings/index.txt (the list of offering files, read when the repository is served over http). */
	public static IStatus createNewRepositoryDigest(IRepository repo, IProgressMonitor monitor) {
		if (repo instanceof FolderRepository && repo.isWritable())
			return ((FolderRepository) repo).writeIndex();
		return Status.OK_STATUS;
	}
}
