/* Replacement of the outside library's class, written for this project from its callers: the preference nodes the download code may use (the first keeps saved credentials). */
package com.ibm.cic.common.downloads;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class PreferencesHolder {
	public static final PreferencesHolder INSTANCE = new PreferencesHolder();
	private final List<IEclipsePreferences> fNodes = new ArrayList<IEclipsePreferences>();

	public synchronized void add(IEclipsePreferences prefs) {
		if (!fNodes.contains(prefs))
			fNodes.add(prefs);
	}

	public synchronized IEclipsePreferences getFirst() {
		return fNodes.isEmpty() ? null : fNodes.get(0);
	}
}
