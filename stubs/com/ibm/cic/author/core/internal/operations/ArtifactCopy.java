/* Replacement of the outside library's class, written for this project from its callers: copies artifact files from their repositories into a target repository, skipping those already there. */
package com.ibm.cic.author.core.internal.operations;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;

import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.IArtifactSessionFactory;
import com.ibm.cic.common.core.artifactrepo.base.IArtifactOperation;
import com.ibm.cic.common.core.artifactrepo.impl.IArtifactGet;
import com.ibm.cic.common.core.artifactrepo.impl.RepoAs;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.IRepositoryGroup;

public class ArtifactCopy {
	public interface ICopyProgressCallBack {
		void assigning(IInstallableUnit iu, IProgressMonitor monitor);

		void processed(IArtifactOperation.IArtifactOperationRecord record);
	}

	private static class Record implements IArtifactOperation.IArtifactOperationRecord {
		final IRepository source;
		final IArtifact artifact;
		final IInstallableUnit unit;
		IStatus status = Status.OK_STATUS;

		Record(IRepository source, IArtifact artifact, IInstallableUnit unit) {
			this.source = source;
			this.artifact = artifact;
			this.unit = unit;
		}

		public IArtifact getArtifact() {
			return artifact;
		}

		public IStatus getTotalStatus() {
			return status;
		}
	}

	private IRepository target;
	private final List<Record> records = new ArrayList<Record>();
	private final List<IStatus> errors = new ArrayList<IStatus>();
	private long downloaded;

	public void prepare(IRepositoryGroup group, IRepository targetRepository) {
		target = targetRepository;
	}

	public void addAssignedArtifact(IRepository source, IArtifact artifact, IInstallableUnit unit) {
		for (Record r : records)
			if (r.artifact.getKey().equals(artifact.getKey()))
				return;
		records.add(new Record(source, artifact, unit));
	}

	/** Copies every assigned artifact the target does not hold yet; stops when cancelled. */
	public void copy(ICopyProgressCallBack callBack, IProgressMonitor monitor) {
		if (monitor == null)
			monitor = new NullProgressMonitor();
		monitor.beginTask("", records.size());
		IArtifactSession session = IArtifactSessionFactory.INSTANCE.createArtifactSession();
		try {
			for (Record r : records) {
				if (monitor.isCanceled())
					break;
				monitor.subTask(r.artifact.getKey().getPath());
				if (callBack != null && r.unit != null)
					callBack.assigning(r.unit, monitor);
				r.status = copyOne(session, r, new SubProgressMonitor(monitor, 1));
				if (!r.status.isOK())
					errors.add(r.status);
				if (callBack != null)
					callBack.processed(r);
			}
		} finally {
			session.close();
			monitor.done();
		}
	}

	private IStatus copyOne(IArtifactSession session, Record r, IProgressMonitor monitor) {
		IArtifactGet to = RepoAs.IArtifactGet(target);
		IArtifactGet from = r.source == null ? null : RepoAs.IArtifactGet(r.source);
		File folder = target == null ? null : target.getLocation().toFile();
		if (to == null || from == null || folder == null || !target.isWritable())
			return new Status(IStatus.ERROR, BaseOperation.PLUGIN, "Cannot copy " + r.artifact.getKey().getPath() + " into " + target);
		if (to.existsArtifact(session, r.artifact, monitor).isOK())
			return Status.OK_STATUS;
		File dest = new File(folder, r.artifact.getKey().getPath());
		IStatus st = from.getArtifactFile(session, r.artifact, new Path(dest.getAbsolutePath()), monitor);
		if (st.isOK())
			downloaded += dest.length();
		return st;
	}

	public static boolean isSuccessRecord(IArtifactOperation.IArtifactOperationRecord record) {
		return record.getTotalStatus().isOK();
	}

	public List<IStatus> getArtifactErrors() {
		return errors;
	}

	/** Bytes really copied (artifacts already in the target count 0). */
	public long getDownloadedArtifactsSize() {
		return downloaded;
	}
}
