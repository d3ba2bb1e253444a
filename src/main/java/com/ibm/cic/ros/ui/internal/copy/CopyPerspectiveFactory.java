/*
 * Builds the copy perspective with the copy view alone, shown without a title bar and not
 * closable.
 */
package com.ibm.cic.ros.ui.internal.copy;

import com.ibm.cic.author.ros.ui.IROSAuthorUIConstants;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/** The editor area hidden and one standalone view filling the window. */
public class CopyPerspectiveFactory implements IPerspectiveFactory {

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		// Passing false hides the view's title, and a ratio of 1.0 against the hidden editor area
		// gives the view all the space.
		layout.addStandaloneView(IROSAuthorUIConstants.COPY_VIEW_ID, false, IPageLayout.LEFT, 1.0f, layout.getEditorArea());
		layout.getViewLayout(IROSAuthorUIConstants.COPY_VIEW_ID).setCloseable(false);
	}
}
