/*
 * The constructor copies the index's sites into fSites, and table rows are created in that same
 * order, so a row index is also an index into fSites. createDialogArea preselects a site and sets
 * the check box, and selection listeners on both keep OK enabled only for a valid choice.
 * okPressed stores the chosen site number and the enabled flag in the preferences, saves them, and
 * records whether to connect.
 */
package com.ibm.cic.ros.ui.internal.dialogs;

import com.ibm.cic.author.ros.ui.Messages;
import com.ibm.cic.author.ros.ui.ROSAuthorUI;
import com.ibm.cic.common.core.pa.internal.model.Site;
import com.ibm.cic.common.core.pa.internal.model.SiteRepository;
import com.ibm.cic.common.core.preferences.ICicPreferenceConstants;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Lists the sites of the PPA index and lets the user connect to one of them, or disconnect by
 * clearing the connect check box. On connect the chosen site number is stored in the plug-in
 * preferences, where PPAContentSource reads it.
 */
public class PPAConnectDialog extends TitleAreaDialog {
	private SiteRepository fRepo;
	private List<Site> fSites = new ArrayList<Site>();
	private Table fTable;
	private Button fConnect;
	private boolean fShouldConnect;

	public PPAConnectDialog(Shell parentShell, SiteRepository repo) {
		super(parentShell);
		fRepo = repo;
		// A null repository or site list leaves fSites empty.
		if (repo != null && repo.getSites() != null)
			fSites.addAll(repo.getSites());
	}

	/**
	 * Without a PPA repository there is nothing to choose: an error is shown and CANCEL returned.
	 */
	public int open() {
		// Returns before the dialog shell is created, so the table and check box are never built.
		if (fRepo == null) {
			MessageDialog.openError(getParentShell(), Messages.PPAConnectDialog_dlgTitle, Messages.PPAConnectDialog_errConnectFail);
			return CANCEL;
		}
		return super.open();
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(Messages.PPAConnectDialog_dlgTitle);
	}

	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		setTitle(Messages.PPAConnectDialog_dlgTitle);
		setMessage(Messages.PPAConnectDialog_desc);

		Composite main = new Composite(area, SWT.NONE);
		main.setLayout(new GridLayout(1, false));
		main.setLayoutData(new GridData(GridData.FILL_BOTH));

		new Label(main, SWT.NONE).setText(Messages.PPAConnectDialog_availableLabel);
		fTable = new Table(main, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
		fTable.setHeaderVisible(true);
		fTable.setLinesVisible(true);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 150;
		gd.widthHint = 500;
		fTable.setLayoutData(gd);
		TableColumn col = new TableColumn(fTable, SWT.LEFT);
		col.setText(Messages.PPAConnectDialog_siteName);
		col.setWidth(200);
		col = new TableColumn(fTable, SWT.LEFT);
		col.setText(Messages.PPAConnectDialog_siteAddress);
		col.setWidth(300);

		// The stored site id is compared as text against each site's number converted with
		// String.valueOf.
		String current = getPrefs().getString(ICicPreferenceConstants.PASSPORT_ADVANTAGE_SITE_ID.key());
		for (Site site : fSites) {
			TableItem item = new TableItem(fTable, SWT.NONE);
			String number = String.valueOf(site.getNumber());
			// The first column shows the site name followed by its number in parentheses.
			item.setText(0, site.getName() + " (" + number + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			item.setText(1, String.valueOf(site.getUrl()));
			if (number.equals(current))
				fTable.setSelection(item);
		}
		// Example: with one site and no stored match, that site is selected anyway; with several
		// sites, none is.
		if (fTable.getSelectionIndex() < 0 && fSites.size() == 1)
			fTable.setSelection(0);

		fConnect = new Button(main, SWT.CHECK);
		fConnect.setText(Messages.PPAConnectDialog_connectLabel);
		// With no sites the box is cleared and disabled and an error is shown, so OK can only
		// disconnect.
		fConnect.setSelection(!fSites.isEmpty());
		fConnect.setEnabled(!fSites.isEmpty());
		if (fSites.isEmpty())
			setErrorMessage(Messages.PPAConnectDialog_errNoSites0);

		SelectionAdapter update = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				updateOk();
			}
		};
		fTable.addSelectionListener(update);
		fConnect.addSelectionListener(update);
		return area;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// createDialogArea runs before the button bar exists, so getButton returns null there; the
		// first enabled state of OK is set here.
		updateOk();
	}

	/**
	 * OK connects to the selected site, so it needs one; with the box cleared it disconnects.
	 */
	private void updateOk() {
		Button ok = getButton(IDialogConstants.OK_ID);
		// Example: box checked and no row selected gives a disabled OK; box cleared gives an
		// enabled OK whatever the table shows.
		if (ok != null)
			ok.setEnabled(!fConnect.getSelection() || fTable.getSelectionIndex() >= 0);
	}

	protected void okPressed() {
		// The selection is checked again so that a connect request without a site counts as a
		// disconnect.
		fShouldConnect = fConnect.getSelection() && fTable.getSelectionIndex() >= 0;
		if (fShouldConnect) {
			// Valid because table rows follow fSites order.
			Site site = fSites.get(fTable.getSelectionIndex());
			Preferences prefs = getPrefs();
			prefs.setValue(ICicPreferenceConstants.PASSPORT_ADVANTAGE_SITE_ID.key(), String.valueOf(site.getNumber()));
			// Both the site number and the enabled flag are written, then saved, so the choice
			// persists beyond this session.
			prefs.setValue(ICicPreferenceConstants.PASSPORT_ADVANTAGE_ENABLED.key(), true);
			ROSAuthorUI.getDefault().savePluginPreferences();
		}
		// Called last because it closes the dialog and disposes the widgets read above.
		super.okPressed();
	}

	private static Preferences getPrefs() {
		return ROSAuthorUI.getDefault().getPluginPreferences();
	}

	/**
	 * True when the user chose a site to connect to; false means disconnect.
	 */
	public boolean shouldConnect() {
		return fShouldConnect;
	}
}
