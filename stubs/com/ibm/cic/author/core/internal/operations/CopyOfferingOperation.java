/* Replacement of the outside library's class, written for this project from its callers: copies offerings (metadata and artifact files) into the repository at a location, creating it. */
package com.ibm.cic.author.core.internal.operations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.repository.CicFileLocation;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.IRepositoryInfo;
import com.ibm.cic.common.core.repository.RepositoryGroup;

public class CopyOfferingOperation extends BaseOperation {

	public static class Parameters {
		final RepositoryGroup group;
		final List<IOfferingOrFix> offerings = new ArrayList<IOfferingOrFix>();
		final String metaLocation, artifactLocation;

		/** updates may be null; a null artifactLocation copies the metadata only. */
		public Parameters(RepositoryGroup group, Object[] offerings, Object[] updates, String metaLocation, String artifactLocation) {
			this.group = group != null ? group : RepositoryGroup.getDefault();
			this.offerings.addAll(list(offerings));
			this.offerings.addAll(list(updates));
			this.metaLocation = metaLocation;
			this.artifactLocation = artifactLocation;
		}
	}

	private final Parameters params;
	private final List<IOfferingOrFix> copied = new ArrayList<IOfferingOrFix>();

	public CopyOfferingOperation(boolean unused, Parameters params) {
		this.params = params;
	}

	/** The repository at the location: already opened in the group, opened, or created. */
	static IRepository openOrCreate(RepositoryGroup group, String location) throws Exception {
		IRepositoryInfo info = group.createRepositoryInfo(location, null, null, new CicFileLocation(location), null);
		if (group.canAddExistingRepository(info, null).isOK())
			return group.addExistingRepository(info, false);
		return group.createRepository(info);
	}

	protected IStatus run(IProgressMonitor monitor) {
		MultiStatus ms = new MultiStatus(PLUGIN, 0, "Copy failed", null);
		monitor.beginTask("", params.offerings.size() * 10 + 1);
		try {
			IRepository meta = openOrCreate(params.group, params.metaLocation);
			IRepository art = params.artifactLocation == null ? null : openOrCreate(params.group, params.artifactLocation);
			monitor.worked(1);
			if (!copyContents(params.offerings, meta, art, copied, ms, monitor))
				return Status.CANCEL_STATUS;
		} catch (Exception e) {
			ms.add(new Status(IStatus.ERROR, PLUGIN, String.valueOf(e.getMessage()), e));
		} finally {
			monitor.done();
		}
		return ms;
	}

	/** Bytes of artifact files really copied. */
	public long getArtifactsSize() {
		return size;
	}

	/** The copied offerings, as read back from the target (equal to the source ones). */
	public Collection getAllCopied() {
		return copied;
	}
}
