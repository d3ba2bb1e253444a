package com.ibm.cic.ros.ui.internal.delete;

import com.ibm.cic.author.ros.ui.ROSAuthorUI;
import com.ibm.cic.author.ros.ui.ROSAuthorUIImages;
import com.ibm.cic.common.ui.internal.views.AbstractCicWizardView;
import com.ibm.cic.common.ui.internal.wizardry.AbstractCicWizard;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;

/**
 * This view has all of the capabilities of AbstractCicWizardView, but defaults to
 * the delete wizard
 */
public class DeleteView extends AbstractCicWizardView {

	/**
	 * Created lazily on the first getWizard call and reused after that.
	 */
	DeleteWizard fWizard;

	/**
	 * Creates the wizard and sets the progress label and title bar image
	 * descriptors
	 */
	@Override
	protected AbstractCicWizard getWizard() {
		// The id of the part that was active when the wizard is first created is passed to the
		// wizard as the view to return to after finish. It stays null if there is no active page
		// or part.
		if (fWizard == null) {
			String currentPartId = null;
			IWorkbenchPage currentPage = ROSAuthorUI
					.getActiveWorkbenchWindow().getActivePage();
			if (currentPage != null) {
				IWorkbenchPartReference currentPart = currentPage
						.getActivePartReference();
				if (currentPart != null) {
					currentPartId = currentPart.getId();
				}
			}
			fWizard = new DeleteWizard(currentPartId); 
			setTitleBarBackgroundImageDescriptor(ROSAuthorUIImages.GET_PACKAGES_WIZ_BG);
			setWizardProgressLabelImageDescriptor(ROSAuthorUIImages.GET_PACKAGES_WIZ_BG);
			setHideDisabledButtons(false);
		}

		return fWizard;
	}
}
