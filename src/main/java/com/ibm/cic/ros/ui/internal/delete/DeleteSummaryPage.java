package com.ibm.cic.ros.ui.internal.delete;

import com.ibm.cic.author.ros.ui.Messages;
import com.ibm.cic.author.ros.ui.parts.SelectionSummaryTree;
import com.ibm.cic.common.ui.internal.wizardry.AbstractCicWizardPage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Last page of the delete wizard: lists the versions that will be deleted.
 */
public class DeleteSummaryPage extends AbstractCicWizardPage {
	private DeleteModel fModel;
	private SelectionSummaryTree fTree;

	public DeleteSummaryPage(FormToolkit toolkit, DeleteModel model) {
		super(Messages.DeleteSummaryPage_id, toolkit, Messages.DeleteSummaryPage_title, Messages.DeleteSummaryPage_desc);
		fModel = model;
	}

	public void createControl(Composite parent) {
		Composite main = new Composite(parent, SWT.NONE);
		main.setLayout(new GridLayout(1, true));
		main.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Gives the plain composite the toolkit's colors, to match the form widgets around it.
		getToolkit().adapt(main);
		setControl(main);

		Section content = createLaidOutSection(main, Messages.DeleteSummaryPage_section);
		content.setLayout(new GridLayout(1, true));
		// There is no result provider, so the rows show only model images and never success or
		// failure icons.
		fTree = new SelectionSummaryTree(content, SWT.NONE, fModel, null);
		fTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		content.setClient(fTree);
	}

	/**
	 * The selection is made on the previous page, so the tree is rebuilt each time this page shows.
	 */
	protected void setFocus() {
		// The tree is null until createControl has run.
		if (fTree != null)
			fTree.refresh();
	}
}
