/*
 * Shows the outcome of an operation run over content versions, as the last page of a wizard. The
 * constructor only stores the outcome: the succeeded and failed versions, the status, the
 * operation name and the model. createControl builds a message row and then a summary tree. The
 * icon and message depend on the failed array and the status severity. The tree marks each version
 * through the inner ResultProvider, which reads the stored arrays. A details button, added only
 * for a non-OK, non-cancel status, opens an error dialog on that status.
 */
package com.ibm.cic.ros.ui.internal.parts;

import com.ibm.cic.author.ros.ui.Messages;
import com.ibm.cic.author.ros.ui.PUImages;
import com.ibm.cic.author.ros.ui.parts.IResultProvider;
import com.ibm.cic.author.ros.ui.parts.SelectionSummaryTree;
import com.ibm.cic.common.ui.internal.wizardry.AbstractCicWizardPage;
import com.ibm.cic.ros.ui.internal.model.ContentSelectionBasedModel;
import com.ibm.cic.ros.ui.model.IContentVersion;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class CompletionPage extends AbstractCicWizardPage {

	private IStatus fStatus;

	private IContentVersion[] fSuccess;

	private IContentVersion[] fFailed;

	private String fOpName;

	private ContentSelectionBasedModel fModel;

	private SelectionSummaryTree fTree;

	/**
	 * Stays null unless createTreeSection adds the details button.
	 */
	private Button fDetails;

	public CompletionPage(IWizard wizard, FormToolkit ft, IContentVersion[] successful, IContentVersion[] failed, IStatus status,
			String opName, ContentSelectionBasedModel model) {
		super(Messages.CompletionPage_ID, ft, Messages.CompletionPage_Title, Messages.CompletionPage_desc);

		// The arrays are kept as given, and ResultProvider reads them whenever the tree asks for a
		// mark. Their contents at that moment decide what is shown.
		fStatus = status;
		fFailed = failed;
		fSuccess = successful;
		fOpName = opName;
		fModel = model;
		setWizard(wizard);
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = getToolkit().createComposite(parent);
		GridLayout layout = new GridLayout(1, true);
		container.setLayout(layout);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		createMessageSection(container);
		createTreeSection(container);

		setControl(container);
		// The page is built incomplete, and nothing in this class marks it complete later.
		setPageComplete(false);
		// Adapting the container gives it the toolkit's form colours, like the sections and labels
		// made through the toolkit.
		toolkit.adapt(container);
		parent.layout();
	}

	private void createMessageSection(Composite container) {
		Section section = getToolkit().createSection(container, ExpandableComposite.NO_TITLE);
		section.setLayout(new GridLayout(1, true));
		section.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, false));

		Composite resultComp = getToolkit().createComposite(section);
		resultComp.setLayout(new GridLayout(2, false));
		resultComp.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, false));

		section.setClient(resultComp);

		Label resultImage = toolkit.createLabel(resultComp, "", SWT.NONE); //$NON-NLS-1$
		// The icon depends only on whether any version failed. A cancelled run with an empty
		// failed array still gets the success icon.
		resultImage.setImage(fFailed.length == 0 ? PUImages.getInstance().getImage(PUImages.OBJ_SUCCEED)
				: PUImages.getInstance().getImage(PUImages.OBJ_FAIL));
		resultImage.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

		String message = null;
		// Cancellation is checked before the failed array, so it wins. For example, a cancelled
		// status with two failed versions shows the cancel message next to the fail icon.
		if (fStatus.getSeverity() == IStatus.CANCEL) {
			message = Messages.CompletionPage_cancelMessage;
		} else {
			if (fFailed.length == 0) {
				message = Messages.bind(Messages.CompletionPage_opSuccess, fOpName);
			} else {
				message = Messages.bind(Messages.CompletionPage_opFailed, fOpName);
			}
		}
		Label txt = toolkit.createLabel(resultComp, message);
		txt.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	}

	private void createTreeSection(Composite parent) {
		Section section = getToolkit().createSection(parent, ExpandableComposite.NO_TITLE);
		section.setLayout(new GridLayout(1, true));
		section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite host = getToolkit().createComposite(section);
		host.setLayout(new GridLayout(1, true));
		host.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		section.setClient(host);

		fTree = new SelectionSummaryTree(host, SWT.NONE, fModel, new ResultProvider());
		fTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// A warning or error status gets the button, while an OK or cancelled status does not. The
		// null check here is what lets a null status skip the button.
		if (fStatus != null && !fStatus.isOK() && fStatus.getSeverity() != IStatus.CANCEL) {
			fDetails = new Button(host, SWT.PUSH);
			fDetails.setText(Messages.CompletionPage_detailsButtonLabel);
			fDetails.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false));

			// Only a plain selection acts; the default-selection callback is left empty.
			fDetails.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}

				@Override
				public void widgetSelected(SelectionEvent e) {
					showDetails();
				}

			});
		}
	}

	private void showDetails() {
		// The dialog is given the full status object, so ErrorDialog can list its child statuses
		// under the message.
		ErrorDialog.openError(getShell(), Messages.CompletionPage_dlgTitle, Messages.CompletionPage_dlgMsg, fStatus);
	}

	/**
	 * Maps each tree element to a result code for SelectionSummaryTree; anything other than an
	 * IContentVersion is reported as RESULT_NONE.
	 */
	private class ResultProvider implements IResultProvider {
		@Override
		public byte getResult(Object element) {
			// Any element that is not an IContentVersion, such as a grouping node, gets
			// RESULT_NONE.
			if (element instanceof IContentVersion) {
				IContentVersion ver = (IContentVersion) element;
				// Failed versions are searched first, so a version listed in both arrays reports
				// as failed.
				for (int i = 0; i < fFailed.length; i++) {
					if (fFailed[i].equals(ver)) {
						return RESULT_FAILED;
					}
				}

				// A version is matched by equals() against each array entry, and one found in
				// neither array is reported as RESULT_NONE.
				for (int i = 0; i < fSuccess.length; i++) {
					if (fSuccess[i].equals(ver)) {
						return RESULT_SUCCEEDED;
					}
				}

				return RESULT_NONE;
			}
			return RESULT_NONE;
		}
	}

	@Override
	protected void setFocus() {
		// Uses fTree, which only exists after createControl, so createControl must run before
		// focus is set.
		fTree.refresh();
	}
}
