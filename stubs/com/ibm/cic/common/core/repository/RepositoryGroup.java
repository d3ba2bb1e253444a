/* Replacement of the outside library's class, written for this project from its callers: a named group of opened repositories: open, create, remove, delete from disk, find offerings. */
package com.ibm.cic.common.core.repository;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

import com.ibm.cic.common.core.internal.repository.FolderRepository;
import com.ibm.cic.common.core.internal.repository.RepositoryInfo;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IOffering;

public class RepositoryGroup implements IRepositoryGroup {
	private static final List<RepositoryGroup> ALL = new ArrayList<RepositoryGroup>();
	private static RepositoryGroup sDefault;

	private final String name;
	private final List<IRepository> repos = new ArrayList<IRepository>();

	public RepositoryGroup(String name) {
		this.name = name;
		synchronized (ALL) {
			ALL.add(this);
		}
	}

	public static synchronized RepositoryGroup getDefault() {
		if (sDefault == null)
			sDefault = new RepositoryGroup("default");
		return sDefault;
	}

	public String getName() {
		return name;
	}

	public IRepositoryInfo createRepositoryInfo(String repoName, Object unused1, Object unused2, ICicLocation location, Object unused3) {
		return new RepositoryInfo(repoName, location);
	}

	/** OK when the location holds a repository.config, an error status saying what is wrong otherwise. */
	public IStatus canAddExistingRepository(IRepositoryInfo info, IProgressMonitor monitor) {
		return FolderRepository.check(info.getLocationStr(), monitor);
	}

	/** Opens the repository (or reuses the one already opened at that location, read again) and adds it. */
	public IRepository addExistingRepository(IRepositoryInfo info, boolean unused) throws CoreException, IOException {
		IRepository r = findOpened(info.getLocationStr());
		if (r != null)
			r.refresh();
		else
			r = new FolderRepository(info);
		addExistingRepository(r, false);
		return r;
	}

	public synchronized void addExistingRepository(IRepository repo, boolean unused) {
		if (repo != null && !repos.contains(repo))
			repos.add(repo);
	}

	/** Creates the folder with a writable repository.config, offerings/ and artifacts/, and adds it. */
	public IRepository createRepository(IRepositoryInfo info) throws CoreException, IOException {
		File dir = info.getLocation().toFile();
		if (dir == null)
			throw new IOException("Cannot create a repository at " + info.getLocationStr());
		new File(dir, FolderRepository.OFFERINGS).mkdirs();
		new File(dir, FolderRepository.ARTIFACTS).mkdirs();
		File cfg = new File(dir, FolderRepository.CONFIG);
		if (!cfg.exists()) {
			Properties p = new Properties();
			p.setProperty("name", info.getName() != null ? info.getName() : info.getLocationStr());
			p.setProperty("readOnly", "false");
			OutputStream out = new FileOutputStream(cfg);
			try {
				p.store(out, null);
			} finally {
				out.close();
			}
		}
		IRepository r = addExistingRepository(info, false);
		RepositoryUtils.createNewRepositoryDigest(r, null);
		return r;
	}

	public synchronized void removeRepository(IRepository repo) {
		repos.remove(repo);
	}

	public synchronized void removeAllRepositories() {
		repos.clear();
	}

	public synchronized List<IRepository> getRepositories() {
		return new ArrayList<IRepository>(repos);
	}

	/** Deletes the folders of this group's repositories from disk and closes them everywhere; read-only ones are refused. */
	public IStatus delete(boolean unused) {
		MultiStatus ms = new MultiStatus(FolderRepository.PLUGIN, 0, "", null);
		for (IRepository r : getRepositories()) {
			File dir = r.getLocation().toFile();
			if (!r.isWritable() || dir == null) {
				ms.add(new Status(IStatus.ERROR, FolderRepository.PLUGIN, "Repository is read-only: " + r.getLocationStr()));
				continue;
			}
			if (!deleteTree(dir))
				ms.add(new Status(IStatus.ERROR, FolderRepository.PLUGIN, "Could not delete " + dir));
			synchronized (ALL) {
				for (RepositoryGroup g : ALL)
					g.removeRepository(r);
			}
		}
		return ms.isOK() ? Status.OK_STATUS : ms;
	}

	public static boolean deleteTree(File f) {
		File[] kids = f.listFiles();
		if (kids != null)
			for (File k : kids)
				deleteTree(k);
		return f.delete() || !f.exists();
	}

	public IOffering findOffering(IIdentity id, Version version, IProgressMonitor monitor) {
		for (IRepository r : getRepositories()) {
			IOffering o = r.findOffering(id, version, monitor);
			if (o != null)
				return o;
		}
		return null;
	}

	/** Looks in every repository of every group. */
	public static IOffering findOfferingInAllGroups(IIdentity id, Version version) {
		for (RepositoryGroup g : allGroups()) {
			IOffering o = g.findOffering(id, version, null);
			if (o != null)
				return o;
		}
		return null;
	}

	private static List<RepositoryGroup> allGroups() {
		synchronized (ALL) {
			return new ArrayList<RepositoryGroup>(ALL);
		}
	}

	private static IRepository findOpened(String location) {
		String key = FolderRepository.key(location);
		for (RepositoryGroup g : allGroups())
			for (IRepository r : g.getRepositories())
				if (r instanceof FolderRepository && key.equals(FolderRepository.key(r.getLocationStr())))
					return r;
		return null;
	}
}
