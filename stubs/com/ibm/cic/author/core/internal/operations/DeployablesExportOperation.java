/* Replacement of the outside library's class, written for this project from its callers: copies fixes (or offerings) with their artifact files into a target repository. */
package com.ibm.cic.author.core.internal.operations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.RepositoryGroup;

public class DeployablesExportOperation extends BaseOperation {
	private final List<IOfferingOrFix> contents;
	private final IRepository meta, art;
	private final List<IContent> exported = new ArrayList<IContent>();

	/** art may be null: metadata only. */
	public DeployablesExportOperation(boolean unused, IContent[] contents, IRepository meta, IRepository art, RepositoryGroup group, boolean unused2) {
		this.contents = list(contents);
		this.meta = meta;
		this.art = art;
	}

	protected IStatus run(IProgressMonitor monitor) {
		MultiStatus ms = new MultiStatus(PLUGIN, 0, "Export failed", null);
		monitor.beginTask("", contents.size() * 10);
		try {
			if (!copyContents(contents, meta, art, exported, ms, monitor))
				return Status.CANCEL_STATUS;
		} catch (Exception e) {
			ms.add(new Status(IStatus.ERROR, PLUGIN, String.valueOf(e.getMessage()), e));
		} finally {
			monitor.done();
		}
		return ms;
	}

	public Collection getExportedContent() {
		return exported;
	}
}
