/* Replacement of the outside library's class, written for this project from its callers: download and installed sizes in bytes, summable. */
package com.ibm.cic.common.downloads;

public class SizeInfo {
	private long fDownloadSize;
	private long fInstallSize;

	public SizeInfo(long downloadSize, long installSize) {
		fDownloadSize = downloadSize;
		fInstallSize = installSize;
	}

	public void add(SizeInfo other) {
		if (other != null) {
			fDownloadSize += other.fDownloadSize;
			fInstallSize += other.fInstallSize;
		}
	}

	public long getDownloadSize() {
		return fDownloadSize;
	}
}
