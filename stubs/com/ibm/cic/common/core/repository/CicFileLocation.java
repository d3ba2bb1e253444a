/* Replacement of the outside library's class, written for this project from its callers: a repository location from a string (folder path, file: URL or http(s) URL). */
package com.ibm.cic.common.core.repository;

import java.io.File;
import java.net.URI;

public class CicFileLocation implements ICicLocation {
	private final String loc;

	public CicFileLocation(String location) {
		String s = location.trim();
		while (s.length() > 1 && (s.endsWith("/") || s.endsWith(File.separator)))
			s = s.substring(0, s.length() - 1);
		loc = s;
	}

	public static boolean isHttp(String s) {
		String l = s.toLowerCase();
		return l.startsWith("http://") || l.startsWith("https://");
	}

	public File toFile() {
		if (isHttp(loc))
			return null;
		if (loc.startsWith("file:"))
			return new File(URI.create(loc));
		return new File(loc).getAbsoluteFile();
	}

	public String toString() {
		return loc;
	}

	public boolean equals(Object o) {
		return o instanceof CicFileLocation && loc.equals(((CicFileLocation) o).loc);
	}

	public int hashCode() {
		return loc.hashCode();
	}
}
