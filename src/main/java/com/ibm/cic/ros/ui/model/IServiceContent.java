package com.ibm.cic.ros.ui.model;

/**
 * An update or fix found in a service repository for a version.
 */
public interface IServiceContent extends IContentVersion {

	/**
	 * The content provider shows this version as the tree parent instead of getParent.
	 */
	public IContentVersion getServiced();

	public void setServiced(IContentVersion ver);

}
