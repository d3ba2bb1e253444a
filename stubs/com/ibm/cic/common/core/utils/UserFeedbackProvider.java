/* Replacement of the outside library's class, written for this project from its callers: the type of a user feedback provider (no members are called). */
package com.ibm.cic.common.core.utils;

public interface UserFeedbackProvider {
}
