/* Replacement of the outside library's class, written for this project from its callers: a forms-styled wizard page with the hooks AbstractCicWizardView calls. */
package com.ibm.cic.common.ui.internal.wizardry;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public abstract class AbstractCicWizardPage extends WizardPage {
	protected FormToolkit toolkit;

	protected AbstractCicWizardPage(String name, FormToolkit toolkit, String title, String description) {
		super(name, title, null);
		this.toolkit = toolkit;
		setDescription(description);
	}

	protected AbstractCicWizardPage(String name, FormToolkit toolkit, String description) {
		super(name);
		this.toolkit = toolkit;
		setDescription(description);
	}

	public FormToolkit getToolkit() {
		return toolkit;
	}

	/** A titled Section filling its cell in a GridLayout. */
	protected Section createLaidOutSection(Composite parent, String title) {
		Section section = toolkit.createSection(parent, ExpandableComposite.TITLE_BAR);
		section.setText(title == null ? "" : title); //$NON-NLS-1$
		section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		return section;
	}

	/** Showing the page calls the setFocus hook each time. */
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible && getControl() != null && !getControl().isDisposed()) {
			setFocus();
		}
	}

	/** Hook: the page has just been shown. */
	protected void setFocus() {
	}

	/** Hook: called on every page after the wizard's performFinish. */
	public IStatus performFinish(IProgressMonitor monitor) {
		return Status.OK_STATUS;
	}

	/** Hook: a page that returns true is passed over by Next and Back. */
	public boolean shouldSkip() {
		return false;
	}
}
