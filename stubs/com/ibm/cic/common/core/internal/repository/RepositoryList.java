/* Replacement of the outside library's class, written for this project from its callers: a list of repositories, found by their location. */
package com.ibm.cic.common.core.internal.repository;

import java.util.ArrayList;
import java.util.List;

import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.IRepositoryInfo;

public class RepositoryList {
	private final List<IRepository> repos = new ArrayList<IRepository>();

	public void add(IRepository repo) {
		repos.add(repo);
	}

	/** The repository at the info's location, or null. */
	public IRepository findRepository(IRepositoryInfo info) {
		String k = FolderRepository.key(info.getLocationStr());
		for (IRepository r : repos)
			if (k.equals(FolderRepository.key(r.getLocationStr())))
				return r;
		return null;
	}

	public List<IRepository> getRepositories() {
		return repos;
	}
}
