/*
 * Shows a workbench preference page for an HTTP proxy, which can be plain or SOCKS, and an FTP
 * SOCKS proxy, then stores what the user enters. createContents builds the HTTP group and then the
 * FTP group, and initValues fills the widgets from CicPreferenceManager; the enable helpers grey
 * out fields to match the checkboxes. Every checkbox click and text edit reruns validate, which
 * keeps the page invalid until each enabled host is non-empty and each enabled port lies in
 * 1..65535. performOk writes each value both to CicPreferenceManager and to the plugin's
 * Preferences, saves them, reopens the content model and clears the download cache. Plain and
 * SOCKS HTTP share one pair of http host and port keys, and the use-SOCKS flag picks which field
 * pair is loaded or saved.
 */
package com.ibm.cic.author.ros.ui.preferences;

import com.ibm.cic.author.ros.ui.Messages;
import com.ibm.cic.author.ros.ui.ROSAuthorUI;
import com.ibm.cic.common.core.preferences.CicPreferenceManager;
import com.ibm.cic.common.core.preferences.ICicPreferenceConstants;
import com.ibm.cic.common.downloads.FileCacheManager;
import com.ibm.cic.ros.ui.model.AppController;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class ProxyPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	/**
	 * Label texts shared by the FTP rows and the HTTP SOCKS rows, read once when the class loads.
	 */
	private static final String SOCKS_PORT = Messages.ProxyPreferencePage_SOCKSPort;
	private static final String SOCKS_HOST = Messages.ProxyPreferencePage_SOCKSHost;
	private Button fEnableFtp;
	private Text fFTPSocksHost;
	private Text fFTPSocksPort;
	private Button fEnableHttp;
	/**
	 * Usable only while fEnableHttp is checked: enableHttpProxy disables it, and
	 * enableHttpSocks(false) also unchecks it.
	 */
	private Button fEnableHttpSOCKS;
	private Text fHttpProxyHost;
	private Text fHttpProxyPort;
	/**
	 * Alternative to fHttpProxyHost/fHttpProxyPort; both pairs load from and save to the same http
	 * host and port keys, so only the pair picked by fEnableHttpSOCKS is ever stored.
	 */
	private Text fHttpSOCKSHost;
	private Text fHttpSOCKSPort;
	private Label fLblFtpHost, fLblFtpPort;
	private Label fLblHttpProxy, fLblHttpPort;
	private Label fLblHttpSOCKSHost, fLblHttpSOCKSPort;

	public ProxyPreferencePage() {
		super();
	}

	public ProxyPreferencePage(String title) {
		super(title);
	}

	public ProxyPreferencePage(String title, ImageDescriptor image) {
		super(title, image);
	}

	/**
	 * initValues must run last because it reads and toggles every widget the two section builders
	 * create; called earlier it would reach null fields.
	 */
	protected Control createContents(Composite parent) {
		Composite main = new Composite(parent, SWT.NONE);
		main.setLayout(new GridLayout(1, true));

		createHTTPSection(main);
		createFTPSection(main);

		initValues();

		return main;
	}

	/**
	 * Nothing to prepare here; all values are read in createContents.
	 */
	public void init(IWorkbench workbench) {
	}

	/**
	 * Only toggles enabled state and leaves the text alone, so unchecking and rechecking FTP
	 * restores what was typed.
	 */
	private void enableFtp(boolean enable) {
		fFTPSocksHost.setEnabled(enable);
		fFTPSocksPort.setEnabled(enable);
		fLblFtpHost.setEnabled(enable);
		fLblFtpPort.setEnabled(enable);
	}

	/**
	 * Sets the plain proxy row first, then lets enableHttpSocks override it, so that at most one
	 * of the plain and SOCKS pairs ends up active; e.g. HTTP on with SOCKS checked leaves the
	 * SOCKS fields on and the plain fields off.
	 */
	private void enableHttpProxy(boolean enabled) {
		fHttpProxyHost.setEnabled(enabled);
		fHttpProxyPort.setEnabled(enabled);
		fLblHttpPort.setEnabled(enabled);
		fLblHttpProxy.setEnabled(enabled);
		fEnableHttpSOCKS.setEnabled(enabled);

		if (enabled) {
			enableHttpSocks(fEnableHttpSOCKS.getSelection());
		} else {
			enableHttpSocks(false);
		}
	}

	/**
	 * Turning SOCKS on leaves the checkbox as it is, while turning it off also unchecks it so the
	 * saved use-SOCKS flag follows the greyed state.
	 */
	private void enableHttpSocks(boolean enabled) {
		if (!enabled) {
			fEnableHttpSOCKS.setSelection(false);
		}

		fHttpSOCKSHost.setEnabled(enabled);
		fHttpSOCKSPort.setEnabled(enabled);
		fLblHttpSOCKSHost.setEnabled(enabled);
		fLblHttpSOCKSPort.setEnabled(enabled);

		// With HTTP unchecked the plain fields keep the disabled state enableHttpProxy gave them;
		// otherwise they take the opposite of the SOCKS fields.
		if (fEnableHttp.getSelection()) {
			fHttpProxyHost.setEnabled(!enabled);
			fLblHttpProxy.setEnabled(!enabled);
			fHttpProxyPort.setEnabled(!enabled);
			fLblHttpPort.setEnabled(!enabled);
		}
	}

	/**
	 * Each setText below fires the fields' modify listeners, so validate runs while values load.
	 */
	private void initValues() {
		
		CicPreferenceManager prefs = CicPreferenceManager.getInstance();

		boolean ftpEnabled = prefs.getBoolean(ICicPreferenceConstants.ProxyPreferences.getProxyEnabled("ftp").key()); //$NON-NLS-1$
		fEnableFtp.setSelection(ftpEnabled);
		enableFtp(ftpEnabled);

		String ftpHost = prefs.getString(ICicPreferenceConstants.ProxyPreferences.getProxyHost("ftp").key()); //$NON-NLS-1$
		// A missing ftp value leaves the field blank.
		if (ftpHost != null) {
			fFTPSocksHost.setText(ftpHost);
		}

		String ftpPort = prefs.getString(ICicPreferenceConstants.ProxyPreferences.getProxyPort("ftp").key()); //$NON-NLS-1$
		if (ftpPort != null) {
			fFTPSocksPort.setText(ftpPort);
		}

		boolean httpEnabled = prefs.getBoolean(ICicPreferenceConstants.ProxyPreferences.getProxyEnabled("http").key()); //$NON-NLS-1$
		fEnableHttp.setSelection(httpEnabled);
		enableHttpProxy(httpEnabled);

		String httpHost = prefs.getString(ICicPreferenceConstants.ProxyPreferences.getProxyHost("http").key()); //$NON-NLS-1$
		boolean httpSocks = prefs.getBoolean(ICicPreferenceConstants.ProxyPreferences.getProxyUseSocks("http").key()); //$NON-NLS-1$
		fEnableHttpSOCKS.setSelection(httpSocks);
		enableHttpSocks(httpSocks);

		// One http host key serves both modes, so the stored SOCKS flag decides which field shows
		// it.
		if (httpHost != null) {
			if (httpSocks) {
				fHttpSOCKSHost.setText(httpHost);
			} else {
				fHttpProxyHost.setText(httpHost);
			}
		}

		String httpPort = prefs.getString(ICicPreferenceConstants.ProxyPreferences.getProxyPort("http").key()); //$NON-NLS-1$
		if (httpPort != null) {
			if (httpSocks) {
				fHttpSOCKSPort.setText(httpPort);
			} else {
				fHttpProxyPort.setText(httpPort);
			}
		}

	}

	/**
	 * The checkbox sits above a two-column grid of label and text rows; clicking it re-greys the
	 * rows and revalidates.
	 */
	private void createFTPSection(Composite host) {
		Group ftpGroup = new Group(host, SWT.NONE);
		ftpGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		ftpGroup.setText(Messages.ProxyPreferencePage_FTPProxy);
		ftpGroup.setLayout(new GridLayout(1, true));

		fEnableFtp = new Button(ftpGroup, SWT.CHECK);
		fEnableFtp.setText(Messages.ProxyPreferencePage_EnableFTP);

		fEnableFtp.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				enableFtp(fEnableFtp.getSelection());
				validate();
			}
		});

		Composite socks = new Composite(ftpGroup, SWT.NONE);
		socks.setLayout(new GridLayout(2, false));
		socks.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		fLblFtpHost = new Label(socks, SWT.NONE);
		fLblFtpHost.setText(SOCKS_HOST);
		fLblFtpHost.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

		fFTPSocksHost = new Text(socks, SWT.SINGLE | SWT.BORDER);
		fFTPSocksHost.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		addValidationListener(fFTPSocksHost);

		fLblFtpPort = new Label(socks, SWT.NONE);
		fLblFtpPort.setText(SOCKS_PORT);
		fLblFtpPort.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

		fFTPSocksPort = new Text(socks, SWT.SINGLE | SWT.BORDER);
		// Verify and modify are separate events, so adding the validation listener before the
		// digit filter changes nothing.
		addValidationListener(fFTPSocksPort);
		setupPortField(fFTPSocksPort);

		fFTPSocksPort.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	/**
	 * Controls land in the group's one-column grid in creation order: HTTP checkbox, plain proxy
	 * rows, SOCKS checkbox, SOCKS rows.
	 */
	private void createHTTPSection(Composite host) {
		Group httpGroup = new Group(host, SWT.NONE);
		httpGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		httpGroup.setText(Messages.ProxyPreferencePage_HTTPProxy);
		httpGroup.setLayout(new GridLayout(1, true));

		fEnableHttp = new Button(httpGroup, SWT.CHECK);
		fEnableHttp.setText(Messages.ProxyPreferencePage_EnableHTTPProxy);

		fEnableHttp.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				enableHttpProxy(fEnableHttp.getSelection());
				validate();
			}
		});

		Composite proxy = new Composite(httpGroup, SWT.NONE);
		proxy.setLayout(new GridLayout(2, false));
		proxy.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		fLblHttpProxy = new Label(proxy, SWT.NONE);
		fLblHttpProxy.setText(Messages.ProxyPreferencePage_ProxyServer);
		fLblHttpProxy.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

		fHttpProxyHost = new Text(proxy, SWT.SINGLE | SWT.BORDER);
		fHttpProxyHost.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		addValidationListener(fHttpProxyHost);

		fLblHttpPort = new Label(proxy, SWT.NONE);
		fLblHttpPort.setText(Messages.ProxyPreferencePage_ProxyPort);
		fLblHttpPort.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

		fHttpProxyPort = new Text(proxy, SWT.SINGLE | SWT.BORDER);
		fHttpProxyPort.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		setupPortField(fHttpProxyPort);
		addValidationListener(fHttpProxyPort);

		// Placed directly in the group, between the two row composites, so it spans the full
		// width.
		fEnableHttpSOCKS = new Button(httpGroup, SWT.CHECK);
		fEnableHttpSOCKS.setText(Messages.ProxyPreferencePage_UseHTTPSOCKS);
		fEnableHttpSOCKS.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		fEnableHttpSOCKS.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				enableHttpSocks(fEnableHttpSOCKS.getSelection());
				validate();
			}
		});

		Composite socks = new Composite(httpGroup, SWT.NONE);
		socks.setLayout(new GridLayout(2, false));
		socks.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		fLblHttpSOCKSHost = new Label(socks, SWT.NONE);
		fLblHttpSOCKSHost.setText(SOCKS_HOST);
		fLblHttpSOCKSHost.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

		fHttpSOCKSHost = new Text(socks, SWT.SINGLE | SWT.BORDER);
		fHttpSOCKSHost.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		addValidationListener(fHttpSOCKSHost);

		fLblHttpSOCKSPort = new Label(socks, SWT.NONE);
		fLblHttpSOCKSPort.setText(SOCKS_PORT);
		fLblHttpSOCKSPort.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

		fHttpSOCKSPort = new Text(socks, SWT.SINGLE | SWT.BORDER);
		fHttpSOCKSPort.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		setupPortField(fHttpSOCKSPort);
		addValidationListener(fHttpSOCKSPort);
	}

	/**
	 * Fires on every change, including the setText calls in initValues and performDefaults.
	 */
	private void addValidationListener(Text text) {
		text.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});
	}

	/**
	 * Filters keystrokes before they reach the field; text that arrives without a printable key
	 * code passes, so validatePort still checks the result.
	 */
	private void setupPortField(Text control) {
		control.addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				verifyNumeric(e);
			}
		});
	}

	/**
	 * Sets or clears the page error as a side effect, which validatePort relies on; a field
	 * holding only spaces counts as non-empty.
	 */
	private boolean isFieldEmpty(Text field, String msg) {
		boolean ret = field.getText().length() < 1;
		if (ret) {
			setErrorMessage(msg);
		} else {
			setErrorMessage(null);
		}

		return ret;
	}

	/**
	 * Starts invalid and returns at the first failing check, leaving that check's message shown;
	 * an HTTP error therefore hides any FTP error. With every checkbox off, all checks are skipped
	 * and the page becomes valid.
	 */
	private void validate() {
		setValid(false);
		setErrorMessage(null);

		if (fEnableHttp.getSelection()) {
			if (fEnableHttpSOCKS.getSelection()) {
				if (isFieldEmpty(fHttpSOCKSHost, Messages.ProxyPreferencePage_ErrBadHttpSocksHost)) {
					return;
				}
				if (!validatePort(fHttpSOCKSPort, Messages.ProxyPreferencePage_ErrBadHttpSOCKSPort)) {
					return;
				}
			} else {
				if (isFieldEmpty(fHttpProxyHost, Messages.ProxyPreferencePage_ErrBadHttpProxy)) {
					return;
				}
				if (!validatePort(fHttpProxyPort, Messages.ProxyPreferencePage_ErrBadHttpPort)) {
					return;
				}

			}
		}
		if (fEnableFtp.getSelection()) {
			if (isFieldEmpty(fFTPSocksHost, Messages.ProxyPreferencePage_ErrBadFTPHost)) {
				return;
			}
			if (!validatePort(fFTPSocksPort, Messages.ProxyPreferencePage_ErrBadFTPPort)) {
				return;
			}
		}

		setValid(true);
	}

	/**
	 * Empty text fails with the message already set by isFieldEmpty. Otherwise the number must lie
	 * in 1..65535: "8080" passes, "0" and "99999" fail with msg, and "99999999999" fails in
	 * parseInt.
	 */
	private boolean validatePort(Text control, String msg) {
		if (!isFieldEmpty(control, msg)) {
			int val;
			try {
				val = Integer.parseInt(control.getText());
			} catch (NumberFormatException e) {
				// pasted non-digits or a value too large for an int
				setErrorMessage(msg);
				return false;
			}

			// On success isFieldEmpty has already cleared the error message.
			if (val >= 1 && val <= 65535) {
				return true;
			}

			setErrorMessage(msg);
		}

		return false;
	}

	/**
	 * Each value is written twice: CicPreferenceManager takes the preference constant and the
	 * plugin Preferences take its key() string. Both stores are saved before the content model is
	 * reopened, so the reload sees the new proxy values.
	 */
	public boolean performOk() {
		CicPreferenceManager prefs = CicPreferenceManager.getInstance();
		Preferences eprefs = ROSAuthorUI.getDefault().getPluginPreferences();

		prefs.setBoolean(ICicPreferenceConstants.ProxyPreferences.getProxyEnabled("ftp"), fEnableFtp.getSelection()); //$NON-NLS-1$
		eprefs.setValue(ICicPreferenceConstants.ProxyPreferences.getProxyEnabled("ftp").key(), fEnableFtp.getSelection()); //$NON-NLS-1$
		// FTP's use-SOCKS flag simply mirrors its enabled flag, so an enabled FTP proxy is always
		// stored as SOCKS.
		prefs.setBoolean(ICicPreferenceConstants.ProxyPreferences.getProxyUseSocks("ftp"), fEnableFtp.getSelection()); //$NON-NLS-1$
		eprefs.setValue(ICicPreferenceConstants.ProxyPreferences.getProxyUseSocks("ftp").key(), fEnableFtp.getSelection()); //$NON-NLS-1$
		if (fEnableFtp.getSelection()) {
			// The FTP fields also go to the general SOCKS host and port keys, besides the
			// ftp-specific keys below.
			prefs.setValue(ICicPreferenceConstants.ProxyPreferences.getSocksProxyHost(), fFTPSocksHost.getText());
			prefs.setValue(ICicPreferenceConstants.ProxyPreferences.getSocksProxyPort(), fFTPSocksPort.getText());
			eprefs.setValue(ICicPreferenceConstants.ProxyPreferences.getSocksProxyHost().key(), fFTPSocksHost.getText());
			eprefs.setValue(ICicPreferenceConstants.ProxyPreferences.getSocksProxyPort().key(), fFTPSocksPort.getText());
			prefs.setValue(ICicPreferenceConstants.ProxyPreferences.getProxyHost("ftp"), fFTPSocksHost.getText()); //$NON-NLS-1$
			prefs.setValue(ICicPreferenceConstants.ProxyPreferences.getProxyPort("ftp"), fFTPSocksPort.getText()); //$NON-NLS-1$
			eprefs.setValue(ICicPreferenceConstants.ProxyPreferences.getProxyHost("ftp").key(), fFTPSocksHost.getText()); //$NON-NLS-1$
			eprefs.setValue(ICicPreferenceConstants.ProxyPreferences.getProxyPort("ftp").key(), fFTPSocksPort.getText()); //$NON-NLS-1$
		} else {
			// Only the ftp-specific keys are blanked; the general SOCKS keys keep their last
			// values.
			prefs.setValue(ICicPreferenceConstants.ProxyPreferences.getProxyHost("ftp"), ""); //$NON-NLS-1$ //$NON-NLS-2$
			prefs.setValue(ICicPreferenceConstants.ProxyPreferences.getProxyPort("ftp"), ""); //$NON-NLS-1$ //$NON-NLS-2$
			eprefs.setValue(ICicPreferenceConstants.ProxyPreferences.getProxyHost("ftp").key(), ""); //$NON-NLS-1$ //$NON-NLS-2$
			eprefs.setValue(ICicPreferenceConstants.ProxyPreferences.getProxyPort("ftp").key(), ""); //$NON-NLS-1$ //$NON-NLS-2$
		}

		prefs.setBoolean(ICicPreferenceConstants.ProxyPreferences.getProxyEnabled("http"), fEnableHttp.getSelection()); //$NON-NLS-1$
		eprefs.setValue(ICicPreferenceConstants.ProxyPreferences.getProxyEnabled("http").key(), fEnableHttp.getSelection()); //$NON-NLS-1$
		if (fEnableHttp.getSelection()) {
			// The SOCKS flag is saved only with HTTP on; with HTTP off it is forced to false
			// below.
			prefs.setBoolean(ICicPreferenceConstants.ProxyPreferences.getProxyUseSocks("http"), fEnableHttpSOCKS.getSelection()); //$NON-NLS-1$
			eprefs.setValue(ICicPreferenceConstants.ProxyPreferences.getProxyUseSocks("http").key(), fEnableHttpSOCKS.getSelection()); //$NON-NLS-1$
			if (fEnableHttpSOCKS.getSelection()) {
				prefs.setValue(ICicPreferenceConstants.ProxyPreferences.getProxyHost("http"), fHttpSOCKSHost.getText()); //$NON-NLS-1$
				prefs.setValue(ICicPreferenceConstants.ProxyPreferences.getProxyPort("http"), fHttpSOCKSPort.getText()); //$NON-NLS-1$
				eprefs.setValue(ICicPreferenceConstants.ProxyPreferences.getProxyHost("http").key(), fHttpSOCKSHost.getText()); //$NON-NLS-1$
				eprefs.setValue(ICicPreferenceConstants.ProxyPreferences.getProxyPort("http").key(), fHttpSOCKSPort.getText()); //$NON-NLS-1$
			} else {
				prefs.setValue(ICicPreferenceConstants.ProxyPreferences.getProxyHost("http"), fHttpProxyHost.getText()); //$NON-NLS-1$
				prefs.setValue(ICicPreferenceConstants.ProxyPreferences.getProxyPort("http"), fHttpProxyPort.getText()); //$NON-NLS-1$
				eprefs.setValue(ICicPreferenceConstants.ProxyPreferences.getProxyHost("http").key(), fHttpProxyHost.getText()); //$NON-NLS-1$
				eprefs.setValue(ICicPreferenceConstants.ProxyPreferences.getProxyPort("http").key(), fHttpProxyPort.getText()); //$NON-NLS-1$
			}
		} else {
			// Disabling HTTP stores use-SOCKS false and blank host and port in both stores.
			prefs.setBoolean(ICicPreferenceConstants.ProxyPreferences.getProxyUseSocks("http"), false); //$NON-NLS-1$
			prefs.setValue(ICicPreferenceConstants.ProxyPreferences.getProxyHost("http"), ""); //$NON-NLS-1$ //$NON-NLS-2$
			prefs.setValue(ICicPreferenceConstants.ProxyPreferences.getProxyPort("http"), ""); //$NON-NLS-1$ //$NON-NLS-2$
			eprefs.setValue(ICicPreferenceConstants.ProxyPreferences.getProxyUseSocks("http").key(), false); //$NON-NLS-1$
			eprefs.setValue(ICicPreferenceConstants.ProxyPreferences.getProxyHost("http").key(), ""); //$NON-NLS-1$ //$NON-NLS-2$
			eprefs.setValue(ICicPreferenceConstants.ProxyPreferences.getProxyPort("http").key(), ""); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// Plugin preferences are saved first, then the current and defaults handlers of
		// CicPreferenceManager.
		ROSAuthorUI.getDefault().savePluginPreferences();

		// save both preference handlers
		prefs.getCurrentPreferenceHandler().save();
		prefs.getDefaultsPreferenceHandler().save();

		// reload the model so it picks up the new proxy settings
		AppController.getInstance().openContentModel(PlatformUI.getWorkbench().getActiveWorkbenchWindow());

		// clear the download cache
		FileCacheManager.getInstance().clear();

		return true;
	}

	/**
	 * Only resets the widgets; nothing is stored until performOk.
	 */
	protected void performDefaults() {
		// Checkboxes are cleared before the enable calls so enableHttpSocks sees HTTP unchecked
		// and does not re-enable the plain proxy fields.
		fEnableFtp.setSelection(false);
		fEnableHttp.setSelection(false);
		fEnableHttpSOCKS.setSelection(false);

		enableFtp(false);
		enableHttpSocks(false);
		enableHttpProxy(false);

		// Each setText fires validate; with all boxes unchecked it marks the page valid.
		fFTPSocksHost.setText(""); //$NON-NLS-1$
		fFTPSocksPort.setText(""); //$NON-NLS-1$
		fHttpProxyHost.setText(""); //$NON-NLS-1$
		fHttpProxyPort.setText(""); //$NON-NLS-1$
		fHttpSOCKSHost.setText(""); //$NON-NLS-1$
		fHttpSOCKSPort.setText(""); //$NON-NLS-1$
	}

	/**
	 * Key codes below 0x20 or above 0x7e (backspace, delete, arrows, and events with no key, whose
	 * code is 0) pass untouched. A printable key must be a digit: typing 'a' (0x61) sets doit to
	 * false, typing '5' is allowed.
	 */
	private void verifyNumeric(VerifyEvent e) {
		if (e.keyCode < 0x20 || e.keyCode > 0x7e) {
			return;
		} else if (e.character < '0' || e.character > '9') {
			e.doit = false;
		}
	}
}
