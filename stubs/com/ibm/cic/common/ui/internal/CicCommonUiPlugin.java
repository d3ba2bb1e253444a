/* Replacement of the outside library's class, written for this project from its callers: progress dialogs for network work, the shell for prompts, and logging. */
package com.ibm.cic.common.ui.internal;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Not a bundle activator: a lazily created singleton inside the application's bundle.
 */
public class CicCommonUiPlugin {
	private static CicCommonUiPlugin instance;

	/** Progress dialogs opened by runWithSocketMonitor, innermost last. */
	private final LinkedList<ProgressMonitorDialog> fDialogs = new LinkedList<ProgressMonitorDialog>();

	public static synchronized CicCommonUiPlugin getDefault() {
		if (instance == null) {
			instance = new CicCommonUiPlugin();
		}
		return instance;
	}

	/**
	 * The shell to parent a prompt on: the open progress dialog's shell (so a prompt shows above
	 * it), else the active workbench window's shell, else the display's active shell. UI thread only.
	 */
	public Shell getTimeTriggeredProgressDlgShell() {
		for (int i = fDialogs.size() - 1; i >= 0; i--) {
			Shell s = fDialogs.get(i).getShell();
			if (s != null && !s.isDisposed() && s.isVisible()) {
				return s;
			}
		}
		if (PlatformUI.isWorkbenchRunning()) {
			IWorkbenchWindow w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (w != null && w.getShell() != null) {
				return w.getShell();
			}
			return PlatformUI.getWorkbench().getDisplay().getActiveShell();
		}
		Display d = Display.getCurrent();
		return d == null ? null : d.getActiveShell();
	}

	/**
	 * Runs the runnable in a cancelable progress dialog (forked when fork is true). Off the UI
	 * thread it runs directly without a dialog.
	 */
	public void runWithSocketMonitor(boolean fork, IRunnableWithProgress runnable)
			throws InvocationTargetException, InterruptedException {
		if (Display.getCurrent() == null) {
			runnable.run(new NullProgressMonitor());
			return;
		}
		ProgressMonitorDialog dlg = new ProgressMonitorDialog(getTimeTriggeredProgressDlgShell());
		fDialogs.add(dlg);
		try {
			dlg.run(fork, true, runnable);
		} finally {
			fDialogs.remove(dlg);
		}
	}

	/** Logs the throwable to the platform log of the bundle holding this class, optionally showing it. */
	public static void logException(Throwable e, boolean showErrorDialog) {
		Bundle bundle = FrameworkUtil.getBundle(CicCommonUiPlugin.class);
		String id = bundle != null ? bundle.getSymbolicName() : "com.ibm.cic.common.ui"; //$NON-NLS-1$
		String msg = e.getMessage() != null ? e.getMessage() : e.toString();
		final IStatus status = new Status(IStatus.ERROR, id, msg, e);
		if (bundle != null) {
			ILog log = Platform.getLog(bundle);
			log.log(status);
		} else {
			e.printStackTrace();
		}
		if (showErrorDialog && PlatformUI.isWorkbenchRunning()) {
			final Display display = PlatformUI.getWorkbench().getDisplay();
			display.asyncExec(new Runnable() {
				public void run() {
					ErrorDialog.openError(getDefault().getTimeTriggeredProgressDlgShell(), null, null, status);
				}
			});
		}
	}
}
