/*
 * Quick-start view offering two entries, one for copying and one for deleting. Each entry pairs an
 * image, a hover image, a label, a description and an action that shows a given perspective and
 * view. An image cache is created in the constructor, connected to this view and handed to the
 * base class through getImageCache. Exceptions go to the plug-in's logger, and both background
 * image slots return the same descriptor.
 */
package com.ibm.cic.ros.ui.internal.qs;

import com.ibm.cic.author.ros.ui.IROSAuthorUIConstants;
import com.ibm.cic.author.ros.ui.Messages;
import com.ibm.cic.author.ros.ui.ROSAuthorUI;
import com.ibm.cic.author.ros.ui.ROSAuthorUIImages;
import com.ibm.cic.author.ros.ui.ROSQSImageCache;
import com.ibm.cic.common.ui.internal.AbstractCICLabelProvider;
import com.ibm.cic.common.ui.internal.actions.ShowViewAction;
import com.ibm.cic.common.ui.internal.views.AbstractQSView;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Composite;

public class QSView extends AbstractQSView implements IROSAuthorUIConstants {
	private ROSQSImageCache fCache;

	public QSView() {
		super();
		// Creating and connecting the cache in the constructor means getImageCache never returns
		// null on a constructed view.
		fCache = new ROSQSImageCache();
		fCache.connect(this);
	}

	@Override
	protected void createImagesAndText(Composite parent) {
		// Each action takes a perspective id followed by a view id.
		ShowViewAction copy = new ShowViewAction(getSite().getWorkbenchWindow(),
				COPY_PERSPECTIVE, COPY_VIEW_ID);
		// The tooltip reuses the entry's label text rather than its description.
		copy.setToolTipText(Messages.QSView_copyWizLabel);
		ShowViewAction delete = new ShowViewAction(getSite().getWorkbenchWindow(),
				DELETE_PERSPECTIVE, DELETE_VIEW_ID);
		delete.setToolTipText(Messages.QSView_deleteWizLabel);
		// The copy entry is created before the delete entry, and each gets its normal and hover
		// image constants.
		createImageAndText(parent, ROSAuthorUIImages.QUICK_START_COPY, ROSAuthorUIImages.QUICK_START_COPY_HOVER,
				Messages.QSView_copyWizLabel, copy, Messages.QSView_Copy_description);
		createImageAndText(parent, ROSAuthorUIImages.QUICK_START_DELETE, ROSAuthorUIImages.QUICK_START_DELETE_HOVER,
				Messages.QSView_deleteWizLabel, delete, Messages.QSView_Delete_description);

	}

	@Override
	protected AbstractCICLabelProvider getImageCache() {
		return fCache;
	}

	@Override
	protected void logException(Exception e) {
		// Logging goes through the plug-in's static logger, not through any view state.
		ROSAuthorUI.logException(e);
	}

	@Override
	protected ImageDescriptor getBackgroundImageDescriptor() {
		return ROSAuthorUIImages.QUICK_START_BG;
	}

	@Override
	protected ImageDescriptor getBackgroundLowerRightImageDescriptor() {
		// Returns the same image as the main background descriptor.
		return ROSAuthorUIImages.QUICK_START_BG;
	}
}
