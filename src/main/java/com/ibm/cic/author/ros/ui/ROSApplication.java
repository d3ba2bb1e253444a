package com.ibm.cic.author.ros.ui;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * The application (id com.ibm.cic.author.ros.ui.application): runs the workbench with
 * ROSWorkbenchAdvisor until its last window closes; refuses to start on a workspace another
 * running instance holds (PULock).
 */
public class ROSApplication implements IApplication {

	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		try {
			// A second start on a workspace in use shows why and ends here; the first keeps running.
			// (The window advisor takes the lock for real once the window is open.)
			PULock probe = new PULock();
			IStatus lock = probe.acquireLock();
			// Released at once: the probe only tests whether the workspace is free and keeps
			// nothing.
			probe.releaseLock();
			if (!lock.isOK()) {
				Platform.getLog(ROSAuthorUI.getDefault().getBundle()).log(lock);
				// There is no parent shell because no workbench window exists yet at this point.
				ErrorDialog.openError(null, Messages.ROS_PU_Name, null, lock);
				return IApplication.EXIT_OK;
			}
			int rc = PlatformUI.createAndRunWorkbench(display, new ROSWorkbenchAdvisor());
			// Only the workbench's restart code becomes EXIT_RESTART, so the launcher starts the
			// application again; any other code ends it.
			return rc == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			// Runs on every path, including the refused start.
			display.dispose();
		}
	}

	public void stop() {
		// With no workbench running there is nothing to close.
		if (!PlatformUI.isWorkbenchRunning())
			return;
		final IWorkbench workbench = PlatformUI.getWorkbench();
		final Display display = workbench.getDisplay();
		// The workbench must be closed on the UI thread, and only while its display is still
		// alive.
		display.syncExec(new Runnable() {
			public void run() {
				if (!display.isDisposed())
					workbench.close();
			}
		});
	}
}
