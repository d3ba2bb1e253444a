/* Replacement of the outside library's interface, written for this project from its callers: the preference keys (key string plus built-in default). */
package com.ibm.cic.common.core.preferences;

import java.util.HashMap;
import java.util.Map;

public interface ICicPreferenceConstants {

	/** A preference key; {@link #key()} is the string stored in the preference node. */
	public static class Key {
		static final Map<String, Key> ALL = new HashMap<String, Key>();
		private final String fKey;
		private final String fDefault;

		public Key(String key, String defaultValue) {
			fKey = key;
			fDefault = defaultValue;
			synchronized (ALL) {
				ALL.put(key, this);
			}
		}

		public String key() {
			return fKey;
		}

		public String defaultValue() {
			return fDefault;
		}

		static Key find(String key) {
			synchronized (ALL) {
				return ALL.get(key);
			}
		}
	}

	Key PASSPORT_ADVANTAGE_ENABLED = new Key("passportAdvantage.enabled", "false"); //$NON-NLS-1$ //$NON-NLS-2$
	Key PASSPORT_ADVANTAGE_SITE_ID = new Key("passportAdvantage.siteId", ""); //$NON-NLS-1$ //$NON-NLS-2$
	Key SSL_NONSECURE_MODE = new Key("ssl.nonsecureMode", "false"); //$NON-NLS-1$ //$NON-NLS-2$

	/** Proxy keys per protocol ("http", "ftp"); https uses the "http" keys. */
	public static class ProxyPreferences {
		private static final Key SOCKS_HOST = new Key("proxy.socks.host", ""); //$NON-NLS-1$ //$NON-NLS-2$
		private static final Key SOCKS_PORT = new Key("proxy.socks.port", "1080"); //$NON-NLS-1$ //$NON-NLS-2$

		private static Key get(String protocol, String name, String def) {
			String k = "proxy." + protocol + '.' + name; //$NON-NLS-1$
			Key key = Key.find(k);
			return key != null ? key : new Key(k, def);
		}

		public static Key getProxyEnabled(String protocol) {
			return get(protocol, "enabled", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		public static Key getProxyHost(String protocol) {
			return get(protocol, "host", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}

		public static Key getProxyPort(String protocol) {
			return get(protocol, "port", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}

		public static Key getProxyUseSocks(String protocol) {
			return get(protocol, "useSocks", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		public static Key getSocksProxyHost() {
			return SOCKS_HOST;
		}

		public static Key getSocksProxyPort() {
			return SOCKS_PORT;
		}
	}
}
