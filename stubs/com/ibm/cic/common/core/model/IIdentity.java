/* Replacement of the outside library's class, written for this project from its callers: the id of a piece of content. */
package com.ibm.cic.common.core.model;

public interface IIdentity {
	String getId();
}
