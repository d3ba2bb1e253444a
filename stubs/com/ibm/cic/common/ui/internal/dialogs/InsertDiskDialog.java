/* Replacement of the outside library's dialog, written for this project from its callers: asks for the folder of disk N of a disk set and checks it through the validator. */
package com.ibm.cic.common.ui.internal.dialogs;

import com.ibm.cic.common.core.repository.ICicLocation;
import com.ibm.cic.common.core.volrepo.IDiskInsertedValidator;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class InsertDiskDialog extends TitleAreaDialog {
	private final IDiskInsertedValidator fValidator;
	private final ICicLocation fLocation;
	private final String fLabel;
	private final int fDiskNum;
	private Text fFolder;
	private IStatus fOkStatus = Status.OK_STATUS;

	public InsertDiskDialog(Shell shell, IDiskInsertedValidator validator, ICicLocation location, String label, int diskNum) {
		super(shell);
		fValidator = validator;
		fLocation = location;
		fLabel = label;
		fDiskNum = diskNum;
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Insert Disk"); //$NON-NLS-1$
	}

	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		setTitle("Insert disk " + fDiskNum + (fLabel == null ? "" : " of " + fLabel)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		setMessage("Insert the disk, or enter the folder that holds its contents."); //$NON-NLS-1$
		Composite c = new Composite(area, SWT.NONE);
		c.setLayout(new GridLayout(3, false));
		c.setLayoutData(new GridData(GridData.FILL_BOTH));
		new Label(c, SWT.NONE).setText("&Folder:"); //$NON-NLS-1$
		fFolder = new Text(c, SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 350;
		fFolder.setLayoutData(gd);
		File f = fLocation == null ? null : fLocation.toFile();
		if (f != null)
			fFolder.setText(f.getPath());
		Button browse = new Button(c, SWT.PUSH);
		browse.setText("&Browse..."); //$NON-NLS-1$
		browse.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dd = new DirectoryDialog(getShell());
				dd.setFilterPath(fFolder.getText());
				String path = dd.open();
				if (path != null)
					fFolder.setText(path);
			}
		});
		return area;
	}

	protected void okPressed() {
		File folder = new File(fFolder.getText().trim());
		IStatus st = fValidator == null ? Status.OK_STATUS : fValidator.validateDisk(folder);
		if (!st.isOK()) {
			setErrorMessage(st.getMessage());
			return;
		}
		fOkStatus = st;
		super.okPressed();
	}

	public IStatus getOkStatus() {
		return fOkStatus;
	}
}
