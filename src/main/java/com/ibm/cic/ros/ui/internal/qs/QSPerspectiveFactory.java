/*
 * Lays out the quick-start perspective: the editor area is hidden and the QUICKSTART_VIEW view is
 * added standalone, without a title, taking the whole window at ratio 1.0, and cannot be closed.
 */
package com.ibm.cic.ros.ui.internal.qs;

import com.ibm.cic.author.ros.ui.IROSAuthorUIConstants;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/** The editor area hidden and one standalone view filling the window. */
public class QSPerspectiveFactory implements IPerspectiveFactory {

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.addStandaloneView(IROSAuthorUIConstants.QUICKSTART_VIEW, false, IPageLayout.LEFT, 1.0f, layout.getEditorArea());
		layout.getViewLayout(IROSAuthorUIConstants.QUICKSTART_VIEW).setCloseable(false);
	}
}
