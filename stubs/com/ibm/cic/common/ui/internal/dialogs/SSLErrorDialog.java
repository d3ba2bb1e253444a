/* Replacement of the outside library's dialog, written for this project from its callers: shows why a server's certificate is not trusted; Continue (return code 2) with "this session" or "always". */
package com.ibm.cic.common.ui.internal.dialogs;

import com.ibm.cic.common.downloads.INonsecureConnectionPrompter;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SSLErrorDialog extends TitleAreaDialog {
	/** Return code of open() when the user chose to go on. */
	public static final int CONTINUE = 2;
	private final IStatus fStatus;
	private final int fSeverity;
	private final String fTitle;
	private Button fSession;
	private int fMode = INonsecureConnectionPrompter.MODE_SESSION;

	public SSLErrorDialog(Shell shell, IStatus status, int severity, String title) {
		super(shell);
		fStatus = status;
		fSeverity = severity;
		fTitle = title;
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(fTitle == null ? "" : fTitle); //$NON-NLS-1$
	}

	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		setTitle("Untrusted secure connection"); //$NON-NLS-1$
		setMessage("The server's certificate could not be verified. Continue only if you trust this server.", //$NON-NLS-1$
				fSeverity == IStatus.ERROR ? IMessageProvider.ERROR : IMessageProvider.WARNING);
		Composite c = new Composite(area, SWT.NONE);
		c.setLayout(new GridLayout(1, false));
		c.setLayoutData(new GridData(GridData.FILL_BOTH));
		Text details = new Text(c, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = 450;
		gd.heightHint = 120;
		details.setLayoutData(gd);
		details.setText(text(fStatus));
		fSession = new Button(c, SWT.RADIO);
		fSession.setText("Accept untrusted certificates for this &session only"); //$NON-NLS-1$
		fSession.setSelection(true);
		Button always = new Button(c, SWT.RADIO);
		always.setText("&Always accept untrusted certificates (can be changed in the preferences)"); //$NON-NLS-1$
		return area;
	}

	private static String text(IStatus st) {
		if (st == null)
			return ""; //$NON-NLS-1$
		StringBuilder b = new StringBuilder();
		if (st.getMessage() != null && st.getMessage().length() > 0)
			b.append(st.getMessage());
		for (IStatus child : st.getChildren()) {
			if (b.length() > 0)
				b.append('\n');
			b.append(text(child));
		}
		return b.toString();
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, CONTINUE, "C&ontinue", false); //$NON-NLS-1$
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, true);
	}

	protected void buttonPressed(int id) {
		if (id == CONTINUE) {
			fMode = fSession.getSelection() ? INonsecureConnectionPrompter.MODE_SESSION : INonsecureConnectionPrompter.MODE_PERMANENT;
			setReturnCode(CONTINUE);
			close();
		} else {
			super.buttonPressed(id);
		}
	}

	/** MODE_SESSION or MODE_PERMANENT of INonsecureConnectionPrompter (valid after Continue). */
	public int getModeSelection() {
		return fMode;
	}
}
