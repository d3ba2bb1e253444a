package com.ibm.cic.ros.ui.model;

import com.ibm.cic.common.core.model.IOfferingOrFix;

/**
 * One version of a package: an offering, an update or a fix, with the service content found for it.
 */
public interface IContentVersion extends IUIItem {

	public IOfferingOrFix getOffering();

	/**
	 * The package holding this version, which the content provider uses as its tree parent.
	 */
	public IContentItem getParent();

	public IContentSource getSource();

	public boolean isRecommended();

	public void setRecommended(boolean recommend);

	public boolean isUpdate();

	public boolean isFix();

	public boolean isLicense();

	/**
	 * These are shown as the children of the version in the content tree.
	 */
	public IServiceContent[] getServiceContent();

	public void addServiceContent(IServiceContent content);

}
