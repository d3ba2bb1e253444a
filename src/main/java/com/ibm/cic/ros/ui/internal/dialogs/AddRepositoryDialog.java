/*
 * Asks for a repository location and a name, resolves the repository without creating it when OK
 * is pressed, and closes only if that lookup returns a repository. The location can be typed,
 * picked from a file dialog or prefilled from history. While the check box is selected, the name
 * field mirrors the location. The static addRepository methods open the dialog and return the
 * resolved repository, or null. The dialog's position and size are read from dialog settings in
 * configureShell, applied in create and written back in close.
 */
package com.ibm.cic.ros.ui.internal.dialogs;

import com.ibm.cic.author.ros.ui.Messages;
import com.ibm.cic.author.ros.ui.ROSAuthorUI;
import com.ibm.cic.common.core.downloads.RememberDownloadUserPrompts;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.ui.internal.CicCommonUiPlugin;
import com.ibm.cic.common.ui.internal.DialogValuesHistoryStorage;
import com.ibm.cic.common.ui.internal.RepositoryPathResolver;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Offers user the ability to enter location and name information for a
 * new repository.
 */
public class AddRepositoryDialog extends TitleAreaDialog
	implements ModifyListener
{
	/**
	 * Used both as the shell text and as the title-area heading.
	 */
	private static final String OPEN_REPOSITORY = Messages.AddRepositoryDialog_dlgTitle;
	/**
	 * The last location that connected is stored under this key and prefills the location field
	 * when the dialog opens.
	 */
	private static final String HISTORY_KEY_LOCATION = "location"; //$NON-NLS-1$
	private static final String HISTORY_KEY_LAST_DIR = "browser"; //$NON-NLS-1$

	/**
	 * Path of the repository, this is either a local file path or a URI
	 */
	private Text txtLocation;
	private Text txtName;
	private Button locIsName;
	private boolean mustBeWritable;
	private DialogValuesHistoryStorage history;

	/**
	 * Set only by getRepository and left null when resolution fails; addRepository returns it
	 * after OK.
	 */
	private IRepository addedRepository = null;
	
	private IDialogSettings dialogSettings;

	/**
	 * Both stay null when no stored geometry exists, in which case create falls back to the 700 by
	 * 450 default size.
	 */
	private Point dialogLocation;
	private Point dialogSize;
	private static int DIALOG_DEFAULT_WIDTH = 700;
	private static int DIALOG_DEFAULT_HEIGHT = 450;

	/**
	 * @param parentShell
	 * @param mustBeWritable whether the added repository must be openable for writing
	 */
	public AddRepositoryDialog(Shell parentShell, boolean mustBeWritable)
	{
		super(parentShell);
		this.mustBeWritable = mustBeWritable;
		// RESIZE is added so the user can change the size, which close then saves.
		this.setShellStyle( this.getShellStyle() | SWT.RESIZE);
		history = DialogValuesHistoryStorage.getInstance(this.getClass(), ROSAuthorUI.getDefault().getDialogSettings(), 1);
	}

	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText(OPEN_REPOSITORY);
		super.configureShell(newShell);

		// super.create calls configureShell before create's own body runs, so the stored geometry
		// has been read by the time create applies it.
		readConfiguration();
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		setTitle(OPEN_REPOSITORY);
		setMessage(Messages.AddRepositoryDialog_dlgDesc);

		// Two columns: the location text and Browse button share one row, while the labels, check
		// box and name field each span both columns.
		final Composite top =
			new Composite((Composite) super.createDialogArea(parent), SWT.NONE);
		top.setLayout(new GridLayout(2, false));
		top.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Label lbl = new Label(top, SWT.NONE);
		lbl.setText(Messages.AddRepositoryDialog_lblRepo);
		lbl.setLayoutData(new GridData(SWT.DEFAULT, SWT.DEFAULT, false, false, 2, 1));

		txtLocation = new Text(top, SWT.BORDER);
		txtLocation.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		txtLocation.addModifyListener(this);

		final Button browse = new Button(top, SWT.PUSH);
		browse.setText(Messages.AddRepositoryDialog_BrowseButton);
		browse.setLayoutData(new GridData(SWT.DEFAULT, SWT.CENTER, false, false));
		browse.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				handleBrowse();
			}
		});

		// An empty label that spans both columns as a spacer row.
		lbl = new Label(top, SWT.NONE);
		lbl.setLayoutData(new GridData(SWT.DEFAULT, SWT.DEFAULT, false, false, 2, 1));

		locIsName = new Button(top, SWT.CHECK);
		locIsName.setText(Messages.AddRepositoryDialog_lblUseLocation);
		locIsName.setLayoutData(new GridData(SWT.DEFAULT, SWT.DEFAULT, false, false, 2, 1));
		// Selected by default, so the name follows the location until the user clears the box.
		locIsName.setSelection(true);
		locIsName.addSelectionListener(new SelectionAdapter() {

			/* (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleLocIsNameChanged();
			}});

		lbl = new Label(top, SWT.NONE);
		lbl.setText(Messages.AddRepositoryDialog_RepoName);
		lbl.setLayoutData(new GridData(SWT.DEFAULT, SWT.DEFAULT, false, false, 2, 1));

		txtName = new Text(top, SWT.BORDER);
		setNameText("");
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,2,1));

		// After the remembered location is filled in, handleLocIsNameChanged copies it into the
		// name and makes the name field read-only.
		setLocationText(history.getMRU(HISTORY_KEY_LOCATION, ""));
		txtLocation.setSelection(getLocationText().length());
		handleLocIsNameChanged();
		txtName.setSelection(getNameText().length());
		
        return top;
	}

	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#create()
	 */
	@Override
	public void create() {
		// The shell exists only after super.create, so location and size can be set just from this
		// point on.
		super.create();
		if (dialogLocation != null) {
			getShell().setLocation(dialogLocation);
		}
		if (dialogSize != null) {
			getShell().setSize(dialogSize);
		} else {
			getShell().setSize(DIALOG_DEFAULT_WIDTH, DIALOG_DEFAULT_HEIGHT);
		}
	}

	private void setLocationText(String text) {
		// A null value gives an empty field; any other value is trimmed before it is shown.
		if (text == null) {
			txtLocation.setText("");
		} else {
			txtLocation.setText(text.trim());
		}
	}

	private String getLocationText() {
		return txtLocation.getText().trim();
	}

	private void setNameText(String text) {
		// No null check here; the callers pass either getLocationText or an empty string, and
		// neither is null.
		txtName.setText(text.trim()); 
	}
			
	private String getNameText() {
		return txtName.getText().trim();
	}
			
	/**
	 * browse to a place to put the repository to be added
	 */
	private void handleBrowse()
	{
		FileDialog dlg = new FileDialog(getShell());
		// One filter entry whose patterns are separated by semicolons, so all of them apply
		// together.
		dlg.setFilterExtensions(new String[] {"repository.config;diskTag.inf;*.jar;*.zip"}); //$NON-NLS-1$
		
		String fullPathName = dlg.open();
		if (fullPathName != null) {
			setLocationText(fullPathName);
			history.remember(HISTORY_KEY_LAST_DIR, fullPathName);
		}
	}

	private void handleLocIsNameChanged() {
		// When selected, the name copies the location and becomes read-only, with the parent's
		// colours so it looks disabled. When cleared, it turns editable with the location field's
		// colours and keeps its current text.
		if (locIsName.getSelection()) {
			setNameText(getLocationText());
			txtName.setEditable(false);
			txtName.setBackground(txtName.getParent().getBackground());
            txtName.setForeground(txtName.getParent().getForeground());
		}
		else {
			txtName.setEditable(true);
			txtName.setBackground(txtLocation.getBackground());
            txtName.setForeground(txtLocation.getForeground());
		}
	}

	public void modifyText(ModifyEvent e) {
		// Only the location field has this listener, so the name is synced only while the check
		// box is selected.
		if (e.widget == txtLocation) {
			if (locIsName.getSelection()) {
				setNameText(getLocationText());
				txtName.setSelection(getNameText().length());
			}			
		}
	}


	private void enableOk(boolean enabled) {
		Button ok = getButton(IDialogConstants.OK_ID);
		// The button can be null before the button bar exists, or disposed once the dialog has
		// closed.
		if (ok!=null && !ok.isDisposed()) {
			ok.setEnabled(enabled);
		}		
	}
	
	/**
	 * Tries to open a connection to the repository and closes the dialog
	 * if it succeeds
	 */
	@Override
	protected void okPressed()
	{
		// OK is disabled so it can't be pressed again while the check is pending. asyncExec runs
		// the lookup later on the UI thread, which then either closes the dialog or shows an error
		// and enables OK again.
		enableOk(false);		
		this.getShell().getDisplay().asyncExec(new GetRepository(new GetListener() {

			/* (non-Javadoc)
			 * @see com.ibm.cic.ros.ui.internal.dialogs.AddRepositoryDialog.GetListener#onConnected()
			 */
			public void onConnected() {
				AddRepositoryDialog.super.okPressed();
			}

			/* (non-Javadoc)
			 * @see com.ibm.cic.ros.ui.internal.dialogs.AddRepositoryDialog.GetListener#onConnectFailed()
			 */
			public void onConnectFailed() {
				MessageDialog.openError(getShell(), 
						Messages.AddRepositoryDialog_dlgTitleError,
						Messages.AddRepositoryDialog_dlgMsgErr);
				enableOk(true);
			}}));
	}

	private interface GetListener {
		void onConnected();
		void onConnectFailed();
	}

	private class GetRepository implements Runnable {
		private GetListener fListener;

		GetRepository(GetListener listener) {
			fListener = listener;
		}

		public void run() {
			// The outcome is judged only by addedRepository; any exception inside getRepository
			// has already been swallowed.
			getRepository();
			if (addedRepository == null) {
				fListener.onConnectFailed();
			} else {
				fListener.onConnected();
			}
		}
	}

	private void getRepository() {
		RememberDownloadUserPrompts rememberPrompts =
			new RememberDownloadUserPrompts();

		try {
			final String location = getLocationText();
			String nameSuggestion = getNameText();
			// getNameText trims and is never null, so in practice only an empty name falls back to
			// the location text.
			if (nameSuggestion==null || nameSuggestion.length()==0) {
				nameSuggestion = getLocationText();
			}
			final String name = nameSuggestion;
			final RepositoryPathResolver rpr = new RepositoryPathResolver(getShell());
			try {
				// The task has three units: one before the lookup, one for the sub-monitor and one
				// after it.
				CicCommonUiPlugin.getDefault().runWithSocketMonitor(true, new IRunnableWithProgress() {
	
					public void run(IProgressMonitor monitor) {
						monitor.beginTask("Checking repository",3);
						try {
							monitor.worked(1);
							SubProgressMonitor sm = new SubProgressMonitor(monitor,1);
							try {
								// mustBeWritable comes from the constructor, so
								// addRepository(true) asks for a repository that can be opened for
								// writing.
								addedRepository =
									rpr.getRepositoryNoCreate(location,name,mustBeWritable,true);
							}
							finally {
								sm.done();
							}
							monitor.worked(1);
						}		
						finally {
							monitor.done();
						}
					}
				});
			} catch (Exception e1) {
				// a failed connection leaves addedRepository null
			}
			if (addedRepository!=null) {
				// only remember locations that could be connected to
				history.remember(HISTORY_KEY_LOCATION,location);			
			}
		}
		finally {
			// The remembered prompts are forgotten even if the lookup throws.
			rememberPrompts.forget();
		}
	}
	
	/**
	 * @return the added repository, or null if nothing was added
	 */
	public static IRepository addRepository()
	{
		return addRepository(false);
	}
	
	/**
	 * @param mustBeWritable whether the added repository must be openable for writing
	 * @return the added repository, or null if nothing was added
	 */
	public static IRepository addRepository(boolean mustBeWritable)
	{
		// Display.getCurrent returns null off the UI thread, so this method must be called on it.
		AddRepositoryDialog dlg = new AddRepositoryDialog(Display.getCurrent().getActiveShell(),mustBeWritable);
		// Cancelling or closing the window returns null, even if a repository was found earlier.
		if (dlg.open() != IDialogConstants.OK_ID)
		{
			return null;   
		}

		return dlg.addedRepository;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#close()
	 */
	@Override
	public boolean close() {
		// Runs for every close, including Cancel, so the geometry is saved either way.
		writeConfiguration();
		return super.close();
	}

	private IDialogSettings getDialogSettings() {
		IDialogSettings settings = ROSAuthorUI.getDefault().getDialogSettings();
		// One section keyed by class name, created the first time it is needed.
		dialogSettings = settings.getSection(this.getClass().getName());
		if (dialogSettings == null) {
			dialogSettings = settings.addNewSection(this.getClass().getName());
		}
		return dialogSettings;
	}
	/**
	 * Returns the section last fetched by getDialogSettings, which is null until configureShell
	 * has run.
	 */
	public IDialogSettings getLogSettings() {
		return dialogSettings;
	}

	
	private void readConfiguration() {
		IDialogSettings s = getDialogSettings();
		try {
			// getInt throws NumberFormatException for a missing key, so on a first run, or if any
			// one value is bad, both points are dropped and the default size is used.
			int x = s.getInt("x"); //$NON-NLS-1$
			int y = s.getInt("y"); //$NON-NLS-1$
			dialogLocation = new Point(x, y);
			x = s.getInt("width"); //$NON-NLS-1$
			y = s.getInt("height"); //$NON-NLS-1$
			dialogSize = new Point(x, y);
		} catch (NumberFormatException e) {
			dialogLocation = null;
			dialogSize = null;
		}
	}

	private void writeConfiguration() {
		IDialogSettings s = getDialogSettings();
		Point location = getShell().getLocation();
		// The shell's current location and size are stored as four integers under the keys that
		// readConfiguration reads.
		s.put("x", location.x); //$NON-NLS-1$
		s.put("y", location.y); //$NON-NLS-1$
		Point size = getShell().getSize();
		s.put("width", size.x); //$NON-NLS-1$
		s.put("height", size.y); //$NON-NLS-1$
	}

}
