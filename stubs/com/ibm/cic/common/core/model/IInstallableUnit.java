/* Replacement of the outside library's class, written for this project from its callers: an installable unit with its selector expression and artifacts. */
package com.ibm.cic.common.core.model;

import com.ibm.cic.common.core.model.adapterdata.IAdapterData;

public interface IInstallableUnit {
	IIdentity getIdentity();

	IAdapterData getAdapterData();

	ISelectionExpression getExpression();
}
