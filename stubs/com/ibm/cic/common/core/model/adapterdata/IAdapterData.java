/* Replacement of the outside library's class, written for this project from its callers: the data of an installable unit: its artifacts. */
package com.ibm.cic.common.core.model.adapterdata;

import java.util.Collection;

public interface IAdapterData {
	/** The IArtifacts of the unit. */
	Collection getArtifacts();
}
