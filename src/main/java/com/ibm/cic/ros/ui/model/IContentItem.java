package com.ibm.cic.ros.ui.model;

import com.ibm.cic.common.core.model.IOfferingOrFix;

/**
 * A package of a source, holding its versions (offerings, updates and fixes).
 */
public interface IContentItem extends IUIItem {

	/**
	 * These are shown as the children of the package in the content tree.
	 */
	public IContentVersion[] getVersions();

	/**
	 * The content provider uses this source as the tree parent.
	 */
	public IContentSource getParent();

	/**
	 * Adds the offering or fix as another version of this package.
	 */
	public IContentVersion addVersion(IOfferingOrFix offering);

}
