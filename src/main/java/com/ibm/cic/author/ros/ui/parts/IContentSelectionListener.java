package com.ibm.cic.author.ros.ui.parts;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Told by ContentSelectionBlock when the checked content changes.
 */
public interface IContentSelectionListener {

	/**
	 * @param selection the checked elements that are not grayed
	 */
	public void contentSelectionChanged(IStructuredSelection selection);

}
