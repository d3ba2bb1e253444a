/* Replacement of the outside library's class, written for this project from its callers: a piece of repository content with an identity and a version. */
package com.ibm.cic.common.core.model;

import org.osgi.framework.Version;

public interface IContent {
	IIdentity getIdentity();

	Version getVersion();
}
