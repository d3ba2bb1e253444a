/*
 * Hosts the copy wizard inside a workbench view, creating it on the first request and reusing it
 * afterwards.
 */
package com.ibm.cic.ros.ui.internal.copy;

import com.ibm.cic.author.ros.ui.ROSAuthorUI;
import com.ibm.cic.author.ros.ui.ROSAuthorUIImages;
import com.ibm.cic.common.ui.internal.views.AbstractCicWizardView;
import com.ibm.cic.common.ui.internal.wizardry.AbstractCicWizard;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;

/**
 * CopyView
 */
public class CopyView extends AbstractCicWizardView {
	
	CopyWizard fWizard;

	/**
	 * On the first call this records the id of the active part, or null when there is no active
	 * page or part, and passes it to the wizard as the view to return to. The title and progress
	 * images are set only at that first creation.
	 */
	protected AbstractCicWizard getWizard() {
		if (fWizard == null) {
			String currentPartId = null;
			IWorkbenchPage currentPage = ROSAuthorUI.getActiveWorkbenchWindow().getActivePage();
			if (currentPage != null) {
				IWorkbenchPartReference currentPart = currentPage.getActivePartReference();
				if (currentPart != null) {
					currentPartId = currentPart.getId();
				}
			}

			fWizard = new CopyWizard(currentPartId);
			setTitleBarBackgroundImageDescriptor(ROSAuthorUIImages.GET_PACKAGES_WIZ_BG);
			setWizardProgressLabelImageDescriptor(ROSAuthorUIImages.GET_PACKAGES_WIZ_BG);
			setHideDisabledButtons(false);
		}
		return fWizard;
	}

}
