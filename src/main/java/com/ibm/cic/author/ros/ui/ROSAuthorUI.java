/*
 * Plug-in activator that sets up shared services at start and tears them down at stop. start
 * registers the instance preferences, builds a preference manager over the default and instance
 * scopes, and loads the content model from a file in the state location. It then installs the
 * proxy authenticator and a prompter that asks on the UI thread whether to enter a nonsecure SSL
 * mode. stop writes the model back, saves preferences, closes the default transfer session and
 * empties the repository group. The static helpers reach the plug-in through the shared instance,
 * so they need an active plug-in.
 */
package com.ibm.cic.author.ros.ui;

import com.ibm.cic.common.core.preferences.CicPreferenceManager;
import com.ibm.cic.common.core.preferences.CicSimplePreferenceHandler;
import com.ibm.cic.common.core.repository.IRepositoryGroup;
import com.ibm.cic.common.core.repository.RepositoryGroup;
import com.ibm.cic.common.core.utils.MultiStatus;
import com.ibm.cic.common.core.utils.StatusUtil;
import com.ibm.cic.common.downloads.INonsecureConnectionPrompter;
import com.ibm.cic.common.downloads.JavaProxyAuthenticator;
import com.ibm.cic.common.downloads.NonsecureConnectionPrompter;
import com.ibm.cic.common.downloads.PreferencesHolder;
import com.ibm.cic.common.downloads.TransferSessionManager;
import com.ibm.cic.common.ui.internal.CicCommonUiPlugin;
import com.ibm.cic.common.ui.internal.dialogs.SSLErrorDialog;
import com.ibm.cic.common.ui.internal.productModel.ProductModel;
import com.ibm.cic.ros.ui.internal.model.ContentModel;
import com.ibm.cic.ros.ui.model.AppController;
import com.ibm.cic.ros.ui.model.IContentModel;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.Authenticator;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 */
public class ROSAuthorUI extends AbstractUIPlugin {
	
	//The shared instance.
	private static ROSAuthorUI plugin;
	
	/**
	 * Stays null until createProductModel is called, which the window advisor does just before the
	 * main window opens.
	 */
	private ProductModel productModel;	

	/**
	 * Assigned only at the end of start, so it is null if start fails before that point.
	 */
	private BundleContext bundleContext;


	
	/**
	 * One file name under the state location, used both when reading and when writing the content
	 * model.
	 */
	private static final String CONTENT_FILE = "content.xml"; //$NON-NLS-1$
	
	/**
	 * Replaced by each openContentModel call and set to null by tearDownModel until the model is
	 * reopened.
	 */
	private ContentModel fModel;

	/**
	 * The constructor.
	 */
	public ROSAuthorUI() {
		// getDefault and every static helper that uses it depend on this assignment; stop clears
		// it again.
		plugin = this;
	}

	/**
	 * This method is called upon plug-in activation
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		
		// Load Preferences
		IEclipsePreferences ePrefs = new InstanceScope().getNode(getBundle().getSymbolicName());
		// The instance-scope node is registered with the shared holder only when it is found.
		if (ePrefs != null)
			PreferencesHolder.INSTANCE.add(ePrefs);
		
		// CIC Preferences Stuff
		CicPreferenceManager m_prefMan = new CicPreferenceManager();
		// Defaults come from the default scope and current values from the instance scope of the
		// same bundle; setInstance publishes the manager, and stop later saves through it.
		IEclipsePreferences defPrefs = new DefaultScope().getNode(getBundleSymbolicName());
		m_prefMan.setDefaultsPreferenceHandler(new CicSimplePreferenceHandler(defPrefs));
		m_prefMan.setCurrentPreferenceHandler(new CicSimplePreferenceHandler(ePrefs));
		CicPreferenceManager.setInstance(m_prefMan);
		
		openContentModel();
		
		// Installs the proxy authenticator as the JVM-wide default, so java.net connections that
		// need proxy credentials ask it.
		Authenticator.setDefault(JavaProxyAuthenticator.INSTANCE);
		

		
    	// syncExec runs the dialog on the display thread and blocks the calling thread until it
    	// closes, so retCode is filled in before the method returns.
    	NonsecureConnectionPrompter.INSTANCE.setPrompter(new INonsecureConnectionPrompter(){
			public int promptEnterNonsecureSSLMode(String host, X509Certificate[] certificates, String authType, CertificateException ce) {
				final Display display = PlatformUI.getWorkbench().getDisplay();
				
				final MultiStatus status = new MultiStatus();
				IStatus childStatus = StatusUtil.getError(ce.getLocalizedMessage());
				status.add(childStatus);
				
				// A one-element array lets the anonymous Runnable hand its result back, because a
				// captured local must be final.
				final int[] retCode = new int[1];
				
				display.syncExec(new Runnable() {
					public void run() {
						Shell shell = CicCommonUiPlugin.getDefault().getTimeTriggeredProgressDlgShell();
						SSLErrorDialog dlg = new SSLErrorDialog(shell, status, IStatus.ERROR, Messages.ROS_PU_Name);
						int rc = dlg.open();				
						// Continue returns the mode the user selected; any other result rejects.
						if (rc == SSLErrorDialog.CONTINUE) {
							retCode[0] = dlg.getModeSelection();
						} else {
							retCode[0] = INonsecureConnectionPrompter.MODE_REJECT;
						}
					}
				});
				
				return retCode[0];
			}
    		
    	});
		
		this.bundleContext = context;
	}
	
	/**
	 * Builds a new empty model each time and reads it only when the file exists, so a first run
	 * starts with an empty model.
	 */
	private void openContentModel(){
        IPath stateLocation = getStateLocation();
        File contentFile = new File(new File(stateLocation.toOSString()), CONTENT_FILE);
        fModel = new ContentModel();
        if (contentFile.exists()) {
              fModel.read(contentFile);
        } 
	}

	/**
	 * This method is called when the plug-in is stopped
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
	
		// The model is saved before the preferences are persisted and the session is closed.
		saveContentModel();
		
		// Persist CIC preferences.
		CicPreferenceManager.getInstance().getCurrentPreferenceHandler().save();
		TransferSessionManager.INSTANCE.closeDefaultSession();
		
		
		// Clears the repositories held by the controller's group before the bundle is stopped.
		AppController.getInstance().getGroup().removeAllRepositories();
		
		super.stop(context);
		plugin = null;
		
	}
	
    /**
     * Overwrites the same file that openContentModel reads, so the next start or refresh sees this
     * state.
     */
    public void saveContentModel() {
        IPath stateLocation = getStateLocation();
        File contentFile = new File(new File(stateLocation.toOSString()), CONTENT_FILE);
        fModel.write(contentFile);
	}

	/**
	 * Returns the shared instance.
	 */
	public static ROSAuthorUI getDefault() {
		return plugin;
	}
	
	public static String getBundleSymbolicName() {
		return getDefault().getBundle().getSymbolicName();
	}
	
	/**
	 * Logs the specified throwable with this plug-in's log.
	 *
	 * @param e
	 *            throwable to log
	 */
	public static void logException(Throwable e) {
		logException(e, true);
	}
	
	/**
	 * Unwraps InvocationTargetException recursively, returns a CoreException's own status, and
	 * otherwise builds an error status; for example, a NullPointerException with no message gives
	 * the message "java.lang.NullPointerException" from toString.
	 */
	public static IStatus convertToStatus(Throwable e) {
		if (e instanceof InvocationTargetException) {
			InvocationTargetException ite = (InvocationTargetException) e;
			return convertToStatus(ite.getTargetException());
		}
		else if (e instanceof CoreException) {
			CoreException ce = (CoreException) e;
			return ce.getStatus();
		}
		
		String message = e.getMessage();
		if (message == null)
			message = e.toString();
		
		return new Status(IStatus.ERROR,
				getBundleSymbolicName(),
				message, e);
	}
	
	/**
	 * Logs the specified throwable with this plug-in's log.
	 *
	 * @param e
	 *            Throwable to log
	 * @param showErrorDialog
	 *            should we display an error dialog as well?
	 */
	public static void logException(Throwable e, boolean showErrorDialog) {
		
		IStatus status = convertToStatus(e);
		log(status, showErrorDialog);
	}

	/**
	 * Falls back to the display's active shell when no workbench window is active, and that
	 * fallback may be null.
	 */
	public static Shell getActiveWorkbenchShell() {
		IWorkbenchWindow window = getActiveWorkbenchWindow();
		if (window != null) {
			return window.getShell();
		} else
			return PlatformUI.getWorkbench().getDisplay().getActiveShell();
	}

	public static IWorkbenchWindow getActiveWorkbenchWindow() {
		return getDefault().getWorkbench().getActiveWorkbenchWindow();
	}

	/**
	 * Logs the specified status with this plug-in's log.
	 *
	 * @param status
	 *            status to log
	 * @param showErrorDialog
	 *            should we display an error dialog as well?
	 */
	public static void log(IStatus status, boolean showErrorDialog) {
		
		// Statuses other than INFO may open a dialog and are written to the platform log; for
		// INFO, showErrorDialog is ignored.
		if (status.getSeverity() != IStatus.INFO) {
			if (showErrorDialog)
				ErrorDialog.openError(getActiveWorkbenchShell(), null, null, status);

			Bundle bundle = Platform.getBundle(getBundleSymbolicName());
			Platform.getLog(bundle).log(status);
		}
		else {
			// Informational statuses are shown to the user instead of being logged.
			MessageDialog.openInformation(getActiveWorkbenchShell(), null, status.getMessage());
		}
	}

	public ProductModel getProductModel() {
		return productModel;
	}
	
	public IContentModel getContentModel(){
		return fModel;
	}

	/**
	 * Drops the model without saving it, so changes since the last saveContentModel call are lost.
	 */
	public void tearDownModel() {
		IRepositoryGroup group = AppController.getInstance().getGroup();
		if(group != null)
			group.removeAllRepositories();
		TransferSessionManager.INSTANCE.closeDefaultSession();
		
		fModel = null;
	}

	/**
	 * Rereads the model from the file, so the result reflects the state as of the last save.
	 */
	public IContentModel refreshContentModel() {
		tearDownModel();
		openContentModel();
		return getContentModel();
	}

	public void createProductModel(IWorkbenchWindow window)
	{
		productModel = new ProductModel(window, RepositoryGroup.getDefault());
	}

	public BundleContext getBundleContext() {
		return bundleContext;
	}
	
}
