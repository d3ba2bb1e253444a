/* Replacement of the outside library's class, written for this project from its callers: the download cache; nothing is cached, so clearing only drops pooled connections. */
package com.ibm.cic.common.downloads;

public class FileCacheManager {
	private static final FileCacheManager INSTANCE = new FileCacheManager();

	public static FileCacheManager getInstance() {
		return INSTANCE;
	}

	/** Downloads are not cached; pooled connections (which may use an old proxy) are dropped. */
	public void clear() {
		TransferSessionManager.INSTANCE.closeDefaultSession();
	}
}
