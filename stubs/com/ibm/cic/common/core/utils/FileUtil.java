/* Replacement of the outside library's class, written for this project from its callers: temporary files, and reading a file given as a path, file: URL or http(s) URL. */
package com.ibm.cic.common.core.utils;

import com.ibm.cic.common.downloads.TransferSessionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.eclipse.core.runtime.NullProgressMonitor;

public class FileUtil {

	/** A new empty temporary file; characters unfit for a file name are replaced by '_'. */
	public static File createTempFile(String prefix, String suffix) throws IOException {
		String p = prefix == null ? "" : prefix.replaceAll("[^A-Za-z0-9._-]", "_"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		while (p.length() < 3) {
			p += "_"; //$NON-NLS-1$
		}
		return File.createTempFile(p, suffix);
	}

	public static boolean isHttp(String location) {
		String l = location.toLowerCase();
		return l.startsWith("http:") || l.startsWith("https:"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The local file of a path or file: URL. */
	public static File toFile(String location) {
		if (location.regionMatches(true, 0, "file:", 0, 5)) { //$NON-NLS-1$
			try {
				return new File(new URI(location.replace(" ", "%20"))); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (Exception e) {
				return new File(location.substring(5));
			}
		}
		return new File(location);
	}

	/** Opens a path, file: URL, or http(s) URL (through the transfer session, with proxy and credentials). */
	public static InputStream openStream(String location) throws IOException {
		if (isHttp(location)) {
			return TransferSessionManager.INSTANCE.openStream(location, new NullProgressMonitor());
		}
		return new FileInputStream(toFile(location));
	}
}
