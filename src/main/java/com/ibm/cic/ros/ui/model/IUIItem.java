/*
 * Contract for model items in viewers: whether they have children, and their display text.
 */
package com.ibm.cic.ros.ui.model;

public interface IUIItem {

	public boolean hasChildren();
	
	public String getDisplayString();
	
}
