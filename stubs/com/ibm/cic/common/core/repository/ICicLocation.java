/* Replacement of the outside library's class, written for this project from its callers: the location of a repository: a folder path or an http(s) URL. */
package com.ibm.cic.common.core.repository;

import java.io.File;

public interface ICicLocation {
	/** The folder, or null for an http(s) location. */
	File toFile();

	/** The location as given, without a trailing slash. */
	String toString();
}
