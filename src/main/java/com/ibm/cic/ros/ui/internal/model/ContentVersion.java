package com.ibm.cic.ros.ui.internal.model;

import com.ibm.cic.common.core.model.IFix;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.proxy.IOfferingReference;
import com.ibm.cic.ros.ui.model.IContentItem;
import com.ibm.cic.ros.ui.model.IContentSource;
import com.ibm.cic.ros.ui.model.IContentVersion;
import com.ibm.cic.ros.ui.model.IServiceContent;

import java.util.ArrayList;

/**
 * The content version contains a single version of a content,
 * either a fix or an offering.
 */
public class ContentVersion implements IContentVersion {

	private IContentItem fParent;
	private String fVersion;
	private IOfferingOrFix fOffering;
	private boolean fRecommend;

	/**
	 * Protected so ServiceContent can set a source when it has no parent.
	 */
	protected IContentSource fSource;
	private ArrayList fService; // of IServiceContent

	/**
	 * Construct a content version, for some parent content.
	 *
	 * @param parent
	 */
	public ContentVersion(IContentItem parent) {
		this.fParent = parent;
		this.fService = new ArrayList();
		if (parent != null)
			this.fSource = parent.getParent();
	}

	/**
	 * The version string comes from the offering information when present, else from the
	 * offering's own version.
	 */
	public ContentVersion(IOfferingOrFix offering, IContentItem parent) {
		this(parent);
		this.fOffering = offering;
		if (offering.getInformation() != null) {
			this.fVersion = offering.getInformation().getVersion();
		} else {
			this.fVersion = offering.getVersion().toString();
		}
		// Repeats the assignment made by the delegated constructor.
		if (parent != null)
			this.fSource = parent.getParent();
	}


	/**
	 * Returns the offering backing this content object.
	 *
	 * @return the offering
	 * @see com.ibm.cic.ros.ui.model.IContentVersion#getOffering()
	 */
	public IOfferingOrFix getOffering() {
		return this.fOffering;
	}

	/**
	 * Fixes show their id, license keys their raw version, and everything else the stored version
	 * string.
	 */
	public String getDisplayString() {
		// for fixes, return ID. Otherwise, return version.
		if (this.fOffering instanceof IFix) {
			return  this.fOffering.getIdentity().getId();
		}
		if (isLicense()) {
			return this.fOffering.getVersion().toString();
		}
		return this.fVersion;
	}

	/**
	 * Returns the parent content of the backing offering.
	 *
	 * @return the parent content
	 * @see com.ibm.cic.ros.ui.model.IContentVersion#getParent()
	 */
	public IContentItem getParent() {
		return this.fParent;
	}

	/**
	 * Returns the content source of the backing offering.
	 *
	 * @return the content source
	 * @see com.ibm.cic.ros.ui.model.IContentVersion#getSource()
	 */
	public IContentSource getSource() {
		return this.fSource;
	}

	/**
	 * Whether the parent content item recommends this particular version.
	 *
	 * @return true if this is the recommended version
	 * @see com.ibm.cic.ros.ui.model.IContentVersion#isRecommended()
	 */
	public boolean isRecommended() {
		return this.fRecommend;
	}

	/**
	 * Mark whether the parent content item recommends this particular version.
	 *
	 * @param recommend
	 * @see com.ibm.cic.ros.ui.model.IContentVersion#setRecommended(boolean)
	 */
	public void setRecommended(boolean recommend) {
		this.fRecommend = recommend;
	}

	/**
	 * With a parent, both the offering and the parent must match; without one, the offering alone
	 * decides. A bare IOffering is compared with the backing offering, which lets
	 * ContentSource.addContent match items against offerings.
	 */
	public boolean equals(Object other) {
		if (other instanceof IContentVersion) {
			IContentVersion vOther = (IContentVersion)other;

			// if this content version has a parent, then compare it.
			if (this.fParent != null) {
				if (vOther.getOffering().equals(this.fOffering) && this.fParent.equals(vOther.getParent())) {
					return true;
				}
				return false;
			}
			return vOther.getOffering().equals(this.fOffering);
		} else if (other instanceof IOffering) {
			return this.fOffering.equals(other);
		}
		return super.equals(other);
	}

	/**
	 * Whether this content is an update to some other content.
	 *
	 * @return true if the offering is an update
	 * @see com.ibm.cic.ros.ui.model.IContentVersion#isUpdate()
	 */
	public boolean isUpdate() {
		if (this.fOffering instanceof IOfferingReference) {
			IOfferingReference ref = (IOfferingReference)this.fOffering;
			return ref.isUpdate();
		}
		return false;
	}

	/**
	 * Adds a service that services this content.
	 *
	 * @param content
	 * @see com.ibm.cic.ros.ui.model.IContentVersion#addServiceContent(com.ibm.cic.ros.ui.model.IServiceContent)
	 */
	public void addServiceContent(IServiceContent content) {
		// Duplicates are ignored, so a service is linked and the recommendation recomputed only
		// once per distinct service.
		if (!this.fService.contains(content)) {
			this.fService.add(content);
			content.setServiced(this);
			updateServiceRecommendation();
		}
	}

	/**
	 * Recomputes which of the services is recommended after each addition.
	 */
	private void updateServiceRecommendation() {

		ContentItem.updateRecommended(this.fService);
	}

	/**
	 * Return the list of services that serviced this content.
	 *
	 * @return array of service content
	 * @see com.ibm.cic.ros.ui.model.IContentVersion#getServiceContent()
	 */
	public IServiceContent[] getServiceContent() {
		IServiceContent[] service = new IServiceContent[this.fService.size()];
		service = (IServiceContent[]) this.fService.toArray(service);
		return service;
	}

	/**
	 * Returns whether this content has any services, this just returns true if
	 * getServiceContent().length > 0
	 * @return if this has children
	 */
	public boolean hasChildren() {
		if (this.fService.size() > 0) return true;
		return false;
	}

	/**
	 * Returns whether this content is a fix.
	 *
	 * @return if this is fix
	 * @see com.ibm.cic.ros.ui.model.IContentVersion#isFix()
	 */
	public boolean isFix() {
		return this.fOffering instanceof IFix;
	}

	/**
	 * Returns whether this content is a PEK, a license entitlement key.
	 *
	 * @return if this is a license entitlement key
	 * @see com.ibm.cic.ros.ui.model.IContentVersion#isLicense()
	 */
	public boolean isLicense() {
		// Assumes the offering has properties; the key and value are compared literally.
		String type = this.fOffering.getProperties().getProperty(
				"offering.type"); //$NON-NLS-1$
		return "pek".equals(type); //$NON-NLS-1$
	}

}
