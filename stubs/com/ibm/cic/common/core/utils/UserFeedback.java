/* Replacement of the outside library's class, written for this project from its callers: holds the current user feedback provider. */
package com.ibm.cic.common.core.utils;

public class UserFeedback {

	private static UserFeedbackProvider provider;

	/** Sets the provider and returns the previous one (may be null). */
	public static synchronized UserFeedbackProvider setProvider(UserFeedbackProvider p) {
		UserFeedbackProvider old = provider;
		provider = p;
		return old;
	}
}
