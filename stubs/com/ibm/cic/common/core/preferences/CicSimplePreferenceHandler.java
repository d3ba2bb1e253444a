/* Replacement of the outside library's class, written for this project from its callers: reads and writes string values of one Eclipse preference node. */
package com.ibm.cic.common.core.preferences;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

public class CicSimplePreferenceHandler {
	private final IEclipsePreferences fNode;

	public CicSimplePreferenceHandler(IEclipsePreferences node) {
		fNode = node;
	}

	public String get(String key) {
		return fNode == null ? null : fNode.get(key, null);
	}

	public void put(String key, String value) {
		if (fNode == null)
			return;
		if (value == null)
			fNode.remove(key);
		else
			fNode.put(key, value);
	}

	/** Writes the node to its backing store; failures are printed, not thrown. */
	public void save() {
		if (fNode == null)
			return;
		try {
			fNode.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}
}
