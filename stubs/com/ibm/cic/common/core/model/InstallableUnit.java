/* Replacement of the outside library's class, written for this project from its callers: an installable unit read from an offering file. */
package com.ibm.cic.common.core.model;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import com.ibm.cic.common.core.model.adapterdata.IAdapterData;
import com.ibm.cic.common.eclipseAdapterData.EclipseAdapterData;

public class InstallableUnit implements IInstallableUnit {
	private final IIdentity id;
	private final EclipseAdapterData data;
	private final List<String> selectors;

	/** selectors: the selector ids (value "true") that select this unit. */
	public InstallableUnit(String id, List<String> selectors, EclipseAdapterData data) {
		this.id = new SimpleIdentity(id);
		this.selectors = selectors;
		this.data = data;
	}

	public IIdentity getIdentity() {
		return id;
	}

	public IAdapterData getAdapterData() {
		return data;
	}

	public List<String> getSelectors() {
		return selectors;
	}

	public ISelectionExpression getExpression() {
		return new ISelectionExpression() {
			public IStatus evaluate(EvaluationContext context) {
				for (String s : selectors) {
					IStatus st = context.evaluate(s, "true");
					if (!st.isOK())
						return st;
				}
				return Status.OK_STATUS;
			}
		};
	}
}
