/*
 * The constructor filters the given list and decides once, in fCanRemove, whether the remove
 * choice exists; the title and dialog area both depend on that decision. okPressed copies the
 * radio state into fDelete before the dialog closes, and callers read it through shouldDelete.
 */
package com.ibm.cic.ros.ui.internal.dialogs;

import com.ibm.cic.author.ros.ui.Messages;
import com.ibm.cic.common.core.repository.IRepository;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks whether the listed repositories are only closed or also removed, which deletes them from
 * disk. Removing is offered only when every listed repository is writable; null entries are
 * skipped.
 */
public class CloseRepositoriesDialog extends Dialog {
	private ArrayList<IRepository> fRepos = new ArrayList<IRepository>();
	private boolean fCanRemove;
	private boolean fDelete;
	private Button fRemove;

	public CloseRepositoriesDialog(Shell parentShell, ArrayList<IRepository> repos) {
		super(parentShell);
		// Starts true and is ANDed with each repository's writability, so one read-only repository
		// turns it off. Example: three repositories with one read-only give false.
		fCanRemove = true;
		if (repos != null) {
			for (Iterator<IRepository> iter = repos.iterator(); iter.hasNext();) {
				IRepository repo = iter.next();
				if (repo != null) {
					fRepos.add(repo);
					fCanRemove &= repo.isWritable();
				}
			}
		}
		// Without this check, an empty or all-null list would leave fCanRemove at its starting
		// value of true.
		fCanRemove &= !fRepos.isEmpty();
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		// The title differs depending on whether removal is offered.
		shell.setText(fCanRemove ? Messages.CloseRepositoriesDialog_dlgTitle2 : Messages.CloseRepositoriesDialog_dlgTitle);
	}

	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Label msg = new Label(area, SWT.WRAP);
		msg.setText(Messages.CloseRepositoriesDialog_dlgMsg);
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		gd.widthHint = 450;
		msg.setLayoutData(gd);

		List list = new List(area, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		for (IRepository repo : fRepos) {
			String name = repo.getName();
			String loc = repo.getLocationStr();
			// Shows "name - location", or only the location when the name is null or the same as
			// the location; String.valueOf turns a null location into text.
			list.add(name == null || name.equals(loc) ? String.valueOf(loc) : name + " - " + loc); //$NON-NLS-1$
		}
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = 80;
		list.setLayoutData(gd);

		// The radio buttons are created only when removal is possible, so otherwise fRemove stays
		// null.
		if (fCanRemove) {
			Composite choice = new Composite(area, SWT.NONE);
			choice.setLayout(new GridLayout(1, false));
			Button close = new Button(choice, SWT.RADIO);
			close.setText(Messages.CloseRepositoriesDialog_lblClose);
			// Closing is preselected, so removal from disk needs an explicit choice.
			close.setSelection(true);
			fRemove = new Button(choice, SWT.RADIO);
			fRemove.setText(Messages.CloseRepositoriesDialog_lblRemove);
			Label warn = new Label(choice, SWT.WRAP);
			warn.setText(Messages.CloseRepositoriesDialog_taskLblRemove);
			gd = new GridData(SWT.FILL, SWT.TOP, true, false);
			gd.horizontalIndent = 20;
			gd.widthHint = 420;
			warn.setLayoutData(gd);
		}
		return area;
	}

	protected void okPressed() {
		// Read before super.okPressed, which closes the dialog and disposes its widgets; a null
		// fRemove means the repositories are only closed.
		fDelete = fRemove != null && fRemove.getSelection();
		super.okPressed();
	}

	/**
	 * True when the user chose to remove the repositories from disk, not just close them.
	 */
	public boolean shouldDelete() {
		return fDelete;
	}
}
