/* Replacement of the outside library's class, written for this project from its callers: credentials per server or proxy, in memory; the ones marked "save" also in the preferences. */
package com.ibm.cic.common.downloads;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class CredentialStore {
	public static final CredentialStore INSTANCE = new CredentialStore();
	private static final String NODE = "credentials"; //$NON-NLS-1$
	private final Map<String, CredentialInfo> fMap = new HashMap<String, CredentialInfo>();
	private boolean fLoaded;

	private Preferences node() {
		IEclipsePreferences root = PreferencesHolder.INSTANCE.getFirst();
		return root == null ? null : root.node(NODE);
	}

	/** Saved credentials are kept as "user" + newline + Base64 of the password (obscured, not encrypted). */
	private synchronized void load() {
		if (fLoaded)
			return;
		Preferences n = node();
		if (n == null)
			return;
		fLoaded = true;
		try {
			for (String key : n.keys()) {
				String v = n.get(key, ""); //$NON-NLS-1$
				int i = v.indexOf('\n');
				if (i >= 0 && !fMap.containsKey(key))
					fMap.put(key, new CredentialInfo(v.substring(0, i),
							new String(Base64.getDecoder().decode(v.substring(i + 1)), StandardCharsets.UTF_8), true));
			}
		} catch (BackingStoreException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	public synchronized CredentialInfo get(String key) {
		load();
		return fMap.get(key);
	}

	public synchronized void put(String key, CredentialInfo info) {
		load();
		fMap.put(key, info);
		Preferences n = node();
		if (n == null)
			return;
		if (info.isSave())
			n.put(key, info.getUser() + '\n'
					+ Base64.getEncoder().encodeToString(info.getPassword().getBytes(StandardCharsets.UTF_8)));
		else
			n.remove(key);
		flush(n);
	}

	public synchronized void removeAllCredentials() {
		fMap.clear();
		Preferences n = node();
		if (n != null) {
			try {
				n.clear();
			} catch (BackingStoreException e) {
				e.printStackTrace();
			}
			flush(n);
		}
	}

	/** True when a credential is saved in the preferences (not only used in this run). */
	public synchronized boolean isAnyCredentialSaved() {
		load();
		for (CredentialInfo info : fMap.values())
			if (info.isSave())
				return true;
		return false;
	}

	private static void flush(Preferences n) {
		try {
			n.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}
}
