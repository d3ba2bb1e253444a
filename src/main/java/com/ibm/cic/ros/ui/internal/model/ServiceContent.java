/*
 * A content version that services another version, attached to a service source instead of a
 * parent item. ContentVersion.addServiceContent checks contains, which relies on this equals, and
 * then calls setServiced.
 */
package com.ibm.cic.ros.ui.internal.model;

import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.ros.ui.model.IContentSource;
import com.ibm.cic.ros.ui.model.IContentVersion;
import com.ibm.cic.ros.ui.model.IServiceContent;

public class ServiceContent extends ContentVersion implements IServiceContent {

	private IContentVersion fServiced;

	public ServiceContent(IContentSource service, IOfferingOrFix offering) {
		// With a null parent the superclass leaves fSource unset, so it is assigned on the next
		// line.
		super(offering, null);
		this.fSource = service;
	}

	public boolean equals(Object other) {
		if (other instanceof IServiceContent) {
			IServiceContent s = (IServiceContent)other;

			// Once a serviced version is set, equality needs both the same offering and the same
			// serviced version; before that, the offering alone decides.
			if (this.fServiced != null) {
				if (s.getOffering().equals(getOffering()) && this.fServiced.equals(s.getServiced())) {
					return true;
				}
				return false;
			}

			return s.getOffering().equals(getOffering());
		}
		return super.equals(other);
	}

	/* (non-Javadoc)
	 * Method declared on IServiceContent.
	 */
	public IContentVersion getServiced() {
		return this.fServiced;
	}

	/**
	 * Sets which version this service serviced.
	 *
	 * @param ver
	 */
	public void setServiced(IContentVersion ver) {
		this.fServiced = ver;
	}

}
