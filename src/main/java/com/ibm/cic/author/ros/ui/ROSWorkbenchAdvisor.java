/*
 * Workbench advisor that creates the window advisor, opens the quick-start perspective first and
 * turns off saving and restoring of workbench state. initialize installs two prompters for the
 * shared core and download code: one asks the user to insert a disk and one asks for a user id and
 * password. It also sets the proxy authenticator. Both prompters run their dialog through
 * syncExec, which blocks the caller, and pass the result out through one-element arrays. Cancel
 * yields CANCEL_STATUS, OK yields the dialog's OK status, and any other return code yields null.
 */
package com.ibm.cic.author.ros.ui;

import com.ibm.cic.common.core.repository.ICicLocation;
import com.ibm.cic.common.core.volrepo.DiskPrompter;
import com.ibm.cic.common.core.volrepo.IDiskChangePrompter;
import com.ibm.cic.common.core.volrepo.IDiskInsertedValidator;
import com.ibm.cic.common.downloads.CredentialInfo;
import com.ibm.cic.common.downloads.CredentialPrompter;
import com.ibm.cic.common.downloads.CredentialRequested;
import com.ibm.cic.common.downloads.ICredentialPrompter;
import com.ibm.cic.common.downloads.ICredentialValidator;
import com.ibm.cic.common.downloads.JavaProxyAuthenticator;
import com.ibm.cic.common.ui.internal.CicCommonUiPlugin;
import com.ibm.cic.common.ui.internal.dialogs.InsertDiskDialog;
import com.ibm.cic.common.ui.internal.dialogs.UserPasswordDialog;

import java.net.Authenticator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class ROSWorkbenchAdvisor extends WorkbenchAdvisor {

    public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(
            IWorkbenchWindowConfigurer configurer) {
        return new ROSWorkbenchWindowAdvisor(configurer);
    }
    
    @Override
	public void initialize(final IWorkbenchConfigurer configurer){
    	super.initialize(configurer);
    	// The window layout is not kept between sessions, so each start opens fresh in the initial
    	// perspective.
    	configurer.setSaveAndRestore(false);
    	
    	DiskPrompter.INSTANCE.setPrompter(new IDiskChangePrompter(){

			public IStatus promptInsertDisk(final IDiskInsertedValidator validator, final ICicLocation rootDir, final String diskLabel, final String diskSetId, final int diskNum) {
				
				final Display display = PlatformUI.getWorkbench().getDisplay();
				final IStatus retStatus[] = new IStatus[1];		// holds the result set inside the runnable
				
				display.syncExec(new Runnable() {
					public void run() {
                        // The dialog is parented to the active workbench shell, which can be null
                        // when no shell is active.
                        Shell shell = ROSAuthorUI.getActiveWorkbenchShell();
                        InsertDiskDialog dialog = new InsertDiskDialog(shell, validator, rootDir, diskLabel, diskNum);
						 int rc = dialog.open();
						if (rc == InsertDiskDialog.CANCEL) {
							retStatus[0] = Status.CANCEL_STATUS;
						}
						else if (rc == InsertDiskDialog.OK) {
							retStatus[0] = dialog.getOkStatus();
						}
                        else {
							// Callers get null for any return code other than OK or CANCEL and
							// must handle that case.
							retStatus[0] = null;
						}
                    }			
				});
				
				return retStatus[0];
			}
    	});
    	
    	CredentialPrompter.INSTANCE.setPrompter(new ICredentialPrompter(){

			public IStatus askUserIdAndPassword(final ICredentialValidator validator,
					final String connectMessage, final CredentialRequested requested, 
					final CredentialInfo previous, final CredentialInfo[] ret) {
				final Display display = PlatformUI.getWorkbench().getDisplay();
				final IStatus retStatus[] = new IStatus[1];		// holds the result set inside the runnable
				
				display.syncExec(new Runnable() {
					public void run() {
						// Prefers the progress dialog shell and falls back to the active shell,
						// then raises and restores it so the credential prompt is visible.
						Shell shell = CicCommonUiPlugin.getDefault().getTimeTriggeredProgressDlgShell();
						if (shell == null) {
							shell = ROSWorkbenchAdvisor.getActiveWorkbenchShell();
						}
                        if (shell != null){
                        	shell.forceActive();
                        	if (shell.getMinimized())
								shell.setMinimized(false);
                        }
                        
                        UserPasswordDialog dialog = new UserPasswordDialog(shell, validator, connectMessage, requested, previous);
						 int rc = dialog.open();
						if (rc == UserPasswordDialog.CANCEL) {
							retStatus[0] = Status.CANCEL_STATUS;
						}
						else if (rc == UserPasswordDialog.OK) {
							retStatus[0] = dialog.getOkStatus();
							// Credentials are handed back through ret[0] only on OK; on cancel or
							// any other code, ret is left as the caller passed it.
							ret[0] = dialog.getCredentialInfo();
						}
                        else {
							retStatus[0] = null;
						}
                    }
						
				});
				
				return retStatus[0];
			}
    	});
    	
    	// The same authenticator that ROSAuthorUI.start installs as the JVM default.
    	Authenticator.setDefault(JavaProxyAuthenticator.INSTANCE);
    }
    
	/**
	 * Same lookup as ROSAuthorUI.getActiveWorkbenchShell, but through PlatformUI directly, so it
	 * does not need the plug-in instance.
	 */
	public static Shell getActiveWorkbenchShell() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window != null) {
			return window.getShell();
		} else
			return PlatformUI.getWorkbench().getDisplay().getActiveShell();
	}

    public String getInitialWindowPerspectiveId() {
        return IROSAuthorUIConstants.QUICKSTART_PERSPECTIVE;
    }

}
