/* Replacement of the outside library's class, written for this project from its callers: the interactive user feedback provider set while the PPA site is contacted. */
package com.ibm.cic.common.ui.internal.misc;

import com.ibm.cic.common.core.utils.UserFeedbackProvider;

public class PaUserFeedbackProvider implements UserFeedbackProvider {
}
