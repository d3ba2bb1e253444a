/* Replacement of the outside library's class, written for this project from its callers: deletes the artifact files of repositories that no offering or fix of them names any more. */
package com.ibm.cic.author.core.internal.operations;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

import com.ibm.cic.common.core.internal.repository.FolderRepository;
import com.ibm.cic.common.core.internal.repository.RepositoryList;
import com.ibm.cic.common.core.repository.IRepository;

public class GarbageCollectArtifactsOperation extends BaseOperation {
	private final RepositoryList artifactRepos;

	/** Sweeps the artifacts/ folders of artifactRepos (each repository's own offerings tell what is used). */
	public GarbageCollectArtifactsOperation(RepositoryList artifactRepos, RepositoryList metadataRepos) {
		this.artifactRepos = artifactRepos;
	}

	protected IStatus run(IProgressMonitor monitor) {
		MultiStatus ms = new MultiStatus(PLUGIN, 0, "Unused artifacts could not be deleted", null);
		List<IRepository> repos = artifactRepos.getRepositories();
		monitor.beginTask("", repos.size());
		for (IRepository r : repos) {
			if (!(r instanceof FolderRepository) || !r.isWritable())
				continue;
			FolderRepository f = (FolderRepository) r;
			f.refresh();
			// a repository with unreadable offering files would lose artifacts still in use
			if (f.getStatus(false, null).isOK())
				sweep(new File(f.getFolder(), FolderRepository.ARTIFACTS), FolderRepository.ARTIFACTS, f.getUsedArtifactPaths(), ms);
			digest(r);
			monitor.worked(1);
		}
		monitor.done();
		return ms;
	}

	private static void sweep(File dir, String rel, List<String> used, MultiStatus ms) {
		File[] kids = dir.listFiles();
		if (kids == null)
			return;
		for (File k : kids) {
			String p = rel + "/" + k.getName();
			if (k.isDirectory()) {
				sweep(k, p, used, ms);
				String[] left = k.list();
				if (left != null && left.length == 0)
					k.delete();
			} else if (!used.contains(p) && !k.delete())
				ms.add(new Status(IStatus.ERROR, PLUGIN, "Could not delete " + k));
		}
	}
}
