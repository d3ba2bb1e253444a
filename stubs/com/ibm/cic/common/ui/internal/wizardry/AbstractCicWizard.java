/* Replacement of the outside library's class, written for this project from its callers: a wizard shown in an AbstractCicWizardView, with a completion page after finish. */
package com.ibm.cic.common.ui.internal.wizardry;

import com.ibm.cic.common.ui.internal.Messages;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.widgets.FormToolkit;

public abstract class AbstractCicWizard extends Wizard {
	/** Created on the UI thread's display, disposed with the wizard. */
	protected FormToolkit toolkit;

	private final String fReturnViewId;

	public AbstractCicWizard(String returnViewId, String title, ImageDescriptor banner) {
		fReturnViewId = returnViewId;
		setWindowTitle(title);
		setDefaultPageImageDescriptor(banner);
		setNeedsProgressMonitor(true);
		Display display = Display.getCurrent();
		toolkit = new FormToolkit(display != null ? display : Display.getDefault());
	}

	/** The view shown again when the wizard is done or cancelled (may be null). */
	public String getReturnViewId() {
		return fReturnViewId;
	}

	/**
	 * The page shown after finish; status is the worst IStatus severity of the pages'
	 * performFinish(IProgressMonitor). Null returns to the view at once.
	 */
	public abstract IWizardPage getCompletionPage(int status);

	public String getFinishLabel() {
		return Messages.Wizard_finish;
	}

	/** Every page that is not skipped must be complete. */
	public boolean canFinish() {
		IWizardPage[] pages = getPages();
		for (int i = 0; i < pages.length; i++) {
			if (pages[i] instanceof AbstractCicWizardPage && ((AbstractCicWizardPage) pages[i]).shouldSkip()) {
				continue;
			}
			if (!pages[i].isPageComplete()) {
				return false;
			}
		}
		return true;
	}

	public void dispose() {
		super.dispose();
		toolkit.dispose();
	}
}
