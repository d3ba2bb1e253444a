package com.ibm.cic.ros.ui.internal.model;

import com.ibm.cic.ros.ui.model.IContentVersion;

/**
 * The content versions a wizard works on, shared by its pages.
 */
public class ContentSelectionBasedModel {

	/**
	 * This one shared empty array keeps getSelection from ever returning null.
	 */
	private static final IContentVersion[] EMPTY = new IContentVersion[0];

	private IContentVersion[] fSelection = EMPTY;

	/**
	 * Never null; empty when nothing is selected.
	 */
	public IContentVersion[] getSelection() {
		return this.fSelection;
	}

	/**
	 * null clears the selection.
	 */
	public void setSelectedContent(IContentVersion[] selection) {
		// The given array is kept as it is, not copied, so later changes by the caller show
		// through.
		this.fSelection = selection == null ? EMPTY : selection;
	}

}
