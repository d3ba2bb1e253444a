/* Replacement of the outside library's class, written for this project from its callers: current values over defaults, keyed by ICicPreferenceConstants keys. */
package com.ibm.cic.common.core.preferences;

import com.ibm.cic.common.core.preferences.ICicPreferenceConstants.Key;

public class CicPreferenceManager {
	private static CicPreferenceManager instance;
	private CicSimplePreferenceHandler fDefaults;
	private CicSimplePreferenceHandler fCurrent;

	public static synchronized CicPreferenceManager getInstance() {
		if (instance == null)
			instance = new CicPreferenceManager();
		return instance;
	}

	public static synchronized void setInstance(CicPreferenceManager manager) {
		instance = manager;
	}

	public void setDefaultsPreferenceHandler(CicSimplePreferenceHandler handler) {
		fDefaults = handler;
	}

	public void setCurrentPreferenceHandler(CicSimplePreferenceHandler handler) {
		fCurrent = handler;
	}

	public CicSimplePreferenceHandler getDefaultsPreferenceHandler() {
		if (fDefaults == null)
			fDefaults = new CicSimplePreferenceHandler(null);
		return fDefaults;
	}

	public CicSimplePreferenceHandler getCurrentPreferenceHandler() {
		if (fCurrent == null)
			fCurrent = new CicSimplePreferenceHandler(null);
		return fCurrent;
	}

	/** Current value, else the defaults handler's, else the key's built-in default (null if unknown). */
	public String getString(String key) {
		String v = fCurrent == null ? null : fCurrent.get(key);
		if (v == null && fDefaults != null)
			v = fDefaults.get(key);
		if (v == null) {
			Key k = Key.find(key);
			if (k != null)
				v = k.defaultValue();
		}
		return v;
	}

	public boolean getBoolean(String key) {
		return Boolean.valueOf(getString(key)).booleanValue();
	}

	public void setValue(Key key, String value) {
		getCurrentPreferenceHandler().put(key.key(), value);
	}

	public void setBoolean(Key key, boolean value) {
		getCurrentPreferenceHandler().put(key.key(), Boolean.toString(value));
	}
}
