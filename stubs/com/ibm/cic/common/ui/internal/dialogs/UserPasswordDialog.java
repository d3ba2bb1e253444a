/* Replacement of the outside library's dialog, written for this project from its callers: asks for a user name and password, checks them through the validator before closing. */
package com.ibm.cic.common.ui.internal.dialogs;

import com.ibm.cic.common.downloads.CredentialInfo;
import com.ibm.cic.common.downloads.CredentialRequested;
import com.ibm.cic.common.downloads.ICredentialValidator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class UserPasswordDialog extends TitleAreaDialog {
	private final ICredentialValidator fValidator;
	private final String fMessage;
	private final CredentialRequested fRequested;
	private final CredentialInfo fPrevious;
	private Text fUser;
	private Text fPassword;
	private Button fSave;
	private CredentialInfo fResult;
	private IStatus fOkStatus = Status.OK_STATUS;

	public UserPasswordDialog(Shell shell, ICredentialValidator validator, String message, CredentialRequested requested,
			CredentialInfo previous) {
		super(shell);
		fValidator = validator;
		fMessage = message;
		fRequested = requested;
		fPrevious = previous;
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(fRequested != null && fRequested.isProxy() ? "Proxy Authentication" : "Password Required"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		setTitle(fRequested == null ? "Log in" : "Log in to " + fRequested.getHost()); //$NON-NLS-1$ //$NON-NLS-2$
		setMessage(fMessage);
		if (fPrevious != null)
			setErrorMessage("The saved user name or password was not accepted."); //$NON-NLS-1$
		Composite c = new Composite(area, SWT.NONE);
		c.setLayout(new GridLayout(2, false));
		c.setLayoutData(new GridData(GridData.FILL_BOTH));
		new Label(c, SWT.NONE).setText("&User name:"); //$NON-NLS-1$
		fUser = new Text(c, SWT.BORDER);
		fUser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		new Label(c, SWT.NONE).setText("&Password:"); //$NON-NLS-1$
		fPassword = new Text(c, SWT.BORDER | SWT.PASSWORD);
		fPassword.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fSave = new Button(c, SWT.CHECK);
		fSave.setText("&Save the password"); //$NON-NLS-1$
		fSave.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		if (fPrevious != null) {
			fUser.setText(fPrevious.getUser());
			fSave.setSelection(fPrevious.isSave());
			fPassword.setFocus();
		}
		return area;
	}

	protected void okPressed() {
		final CredentialInfo info = new CredentialInfo(fUser.getText().trim(), fPassword.getText(), fSave.getSelection());
		if (fValidator != null) {
			final IStatus[] st = new IStatus[1];
			BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
				public void run() {
					st[0] = fValidator.validate(info);
				}
			});
			if (st[0] != null && !st[0].isOK()) {
				setErrorMessage(st[0].getMessage());
				fPassword.selectAll();
				fPassword.setFocus();
				return;
			}
			fOkStatus = st[0] == null ? Status.OK_STATUS : st[0];
		}
		fResult = info;
		super.okPressed();
	}

	public IStatus getOkStatus() {
		return fOkStatus;
	}

	public CredentialInfo getCredentialInfo() {
		return fResult;
	}
}
