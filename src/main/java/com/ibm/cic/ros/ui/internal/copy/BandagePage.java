/*
 * Fills a toolkit composite with a single column of wrapped labels, one per message, in fixed
 * order: prerequisite, two steps, two notes, next step.
 */
package com.ibm.cic.ros.ui.internal.copy;

import com.ibm.cic.author.ros.ui.Messages;
import com.ibm.cic.common.ui.internal.wizardry.AbstractCicWizardPage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * First page of the copy wizard: explains the steps and prerequisites of a copy. It has nothing to
 * fill in, so it is always complete.
 */
public class BandagePage extends AbstractCicWizardPage {
	public static final String ID = "Bandage"; //$NON-NLS-1$

	public BandagePage(FormToolkit toolkit) {
		super(ID, toolkit, Messages.BandagePage_Copy, null);
	}

	public void createControl(Composite parent) {
		Composite main = getToolkit().createComposite(parent);
		GridLayout layout = new GridLayout(1, true);
		layout.verticalSpacing = 10;
		main.setLayout(layout);
		main.setLayoutData(new GridData(GridData.FILL_BOTH));
		// The composite is registered as the page control before the labels are added to it.
		setControl(main);

		addText(main, Messages.BandagePage_Prereq);
		addText(main, Messages.BandagePage_Step1);
		addText(main, Messages.BandagePage_Step2);
		addText(main, Messages.BandagePage_Note1);
		addText(main, Messages.BandagePage_Note2);
		addText(main, Messages.BandagePage_NextStep);
		// The page has no inputs, so the wizard can advance as soon as the page is built.
		setPageComplete(true);
	}

	private void addText(Composite parent, String text) {
		Label lbl = getToolkit().createLabel(parent, text, SWT.WRAP);
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		// A wrapping label needs a width hint to wrap at that width; otherwise the layout sizes it
		// as a single long line.
		gd.widthHint = 500;
		lbl.setLayoutData(gd);
	}
}
