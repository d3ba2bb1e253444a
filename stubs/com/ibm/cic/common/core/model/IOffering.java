/* Replacement of the outside library's class, written for this project from its callers: an offering or an update of an offering. */
package com.ibm.cic.common.core.model;

public interface IOffering extends IOfferingOrFix {
}
