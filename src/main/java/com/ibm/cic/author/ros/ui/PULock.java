package com.ibm.cic.author.ros.ui;

import java.io.IOException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.osgi.util.NLS;

/**
 * One running application per workspace: a lock on the instance location (the -data folder),
 * held from the first window's opening until it closes.
 */
public class PULock {

	private Location fLocked;

	public PULock() {
	}

	/** OK when this process holds the lock, an error with PULock_InstanceLocationNotFound otherwise. */
	public IStatus acquireLock() {
		Location location = Platform.getInstanceLocation();
		// Computed before the early return so both error statuses can name the folder; it is empty
		// when there is no location or URL.
		String where = location == null || location.getURL() == null ? "" : location.getURL().getFile(); //$NON-NLS-1$
		// A second call while the lock is held returns OK without locking again, so one
		// releaseLock undoes any number of calls.
		if (fLocked != null)
			return Status.OK_STATUS;
		try {
			// A missing location or URL, or a lock held by another process, falls through to the
			// error below.
			if (location != null && location.getURL() != null && location.lock()) {
				fLocked = location;
				return Status.OK_STATUS;
			}
		} catch (IOException e) {
			return new Status(IStatus.ERROR, ROSAuthorUI.getBundleSymbolicName(), 0,
					NLS.bind(Messages.PULock_InstanceLocationNotFound, where), e);
		}
		return new Status(IStatus.ERROR, ROSAuthorUI.getBundleSymbolicName(), 0,
				NLS.bind(Messages.PULock_InstanceLocationNotFound, where), null);
	}

	public void releaseLock() {
		if (fLocked != null)
			fLocked.release();
		// Cleared even when nothing was held, so the next acquireLock always tries to lock again.
		fLocked = null;
	}
}
