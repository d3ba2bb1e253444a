/* Replacement of the outside library's class, written for this project from its callers: the common UI's texts as plain constants. */
package com.ibm.cic.common.ui.internal;

public class Messages {
	public static final String LicensePage_title = "Licenses"; //$NON-NLS-1$
	public static final String LicensePage_desc = "Read and accept the license agreements of the selected packages."; //$NON-NLS-1$
	public static final String LicensePage_accept = "I &accept the terms in the license agreements"; //$NON-NLS-1$
	public static final String LicensePage_decline = "I &do not accept the terms in the license agreements"; //$NON-NLS-1$
	public static final String LicensePage_none = "The selected packages have no license agreements."; //$NON-NLS-1$
	public static final String Wizard_back = "< &Back"; //$NON-NLS-1$
	public static final String Wizard_next = "&Next >"; //$NON-NLS-1$
	public static final String Wizard_finish = "&Finish"; //$NON-NLS-1$
	public static final String Wizard_cancel = "Cancel"; //$NON-NLS-1$
	public static final String Wizard_done = "&Done"; //$NON-NLS-1$
	public static final String Wizard_leaveTitle = "Operation in progress"; //$NON-NLS-1$
	public static final String Wizard_leaveMsg = "An operation is still running. Cancel it and leave?"; //$NON-NLS-1$
}
