/* Replacement of the outside library's class, written for this project from its callers: base of the repository operations: runs, then reports errors as exceptions. */
package com.ibm.cic.author.core.internal.operations;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

import com.ibm.cic.common.core.artifactrepo.ArtifactOfInstallableUnit;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.RepositoryUtils;
import com.ibm.cic.common.core.repository.UpdateOfferingUtils;

public abstract class BaseOperation {
	static final String PLUGIN = "com.ibm.cic.author.core";
	protected boolean updateDigest;
	protected long size;
	private IStatus status;

	public void setUpdateMetadataRepositoryDigest(boolean update) {
		updateDigest = update;
	}

	/** Runs the operation; an error is thrown as an InvocationTargetException holding a CoreException, a cancel as InterruptedException. */
	public void execute(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		status = run(monitor == null ? new NullProgressMonitor() : monitor);
		if (status.getSeverity() == IStatus.CANCEL)
			throw new InterruptedException(status.getMessage());
		if (status.matches(IStatus.ERROR))
			throw new InvocationTargetException(new CoreException(status));
	}

	public IStatus getStatus() {
		return status;
	}

	protected abstract IStatus run(IProgressMonitor monitor);

	protected void digest(IRepository repo) {
		if (updateDigest && repo != null)
			RepositoryUtils.createNewRepositoryDigest(repo, null);
	}

	/** Copies the artifacts of the content (for an update also its base's units it does not replace) into the target; adds errors to ms. */
	protected static long copyArtifacts(IOfferingOrFix content, IRepository target, MultiStatus ms, IProgressMonitor monitor) {
		ArtifactCopy copy = new ArtifactCopy();
		copy.prepare(null, target);
		IOffering base = content instanceof IOffering ? UpdateOfferingUtils.findBase((IOffering) content) : null;
		UpdateOfferingDeltaArtifactCollector c = UpdateOfferingDeltaArtifactCollector.collect(content, base);
		for (ArtifactOfInstallableUnit a : c.getIuArtifacts())
			copy.addAssignedArtifact(content.getRepository(), a.getArtifact(), a.getInstallableUnit());
		for (ArtifactOfInstallableUnit a : c.getNotIncludedIuArtifacts())
			copy.addAssignedArtifact(base.getRepository(), a.getArtifact(), a.getInstallableUnit());
		copy.copy(null, monitor);
		for (IStatus s : copy.getArtifactErrors())
			ms.add(s);
		return copy.getDownloadedArtifactsSize();
	}

	/** Copies each content's artifacts (when art is not null), then its metadata into meta, collecting what was added; false when cancelled. */
	protected boolean copyContents(List<IOfferingOrFix> contents, IRepository meta, IRepository art, List added, MultiStatus ms, IProgressMonitor monitor) throws IOException {
		for (IOfferingOrFix c : contents) {
			monitor.subTask(c.getName());
			if (art != null) {
				MultiStatus errs = new MultiStatus(PLUGIN, 0, "Artifacts of " + c.getName() + " could not be copied", null);
				size += copyArtifacts(c, art, errs, new SubProgressMonitor(monitor, 9));
				if (monitor.isCanceled())
					return false;
				if (!errs.isOK()) {
					ms.add(errs);
					continue;
				}
			}
			added.add(meta.addContent(c));
			monitor.worked(1);
		}
		digest(meta);
		return true;
	}

	static List<IOfferingOrFix> list(Object[] a) {
		List<IOfferingOrFix> l = new ArrayList<IOfferingOrFix>();
		if (a != null)
			for (Object o : a)
				l.add((IOfferingOrFix) o);
		return l;
	}
}
