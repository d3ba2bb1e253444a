/*
 * Gathers the view and perspective identifiers of the quick-start, copy and delete screens, plus a
 * history key. Classes that implement this interface, as the action bar advisor does, can use them
 * unqualified alongside the inherited common UI constants.
 */
package com.ibm.cic.author.ros.ui;

import com.ibm.cic.common.ui.internal.ICommonUIConstants;

public interface IROSAuthorUIConstants extends ICommonUIConstants {

	public static final String QUICKSTART_PERSPECTIVE = "com.ibm.cic.ros.ui.qs.perspective"; //$NON-NLS-1$
	public static final String QUICKSTART_VIEW = "com.ibm.cic.ros.ui.quickstart.view"; //$NON-NLS-1$
	public static final String QUICKSTART_ACTION = "com.ibm.cic.ros.ui.quickstart.action"; //$NON-NLS-1$
	public static final String COPY_VIEW_ID = "com.ibm.cic.author.ros.ui.cpy"; //$NON-NLS-1$
	public static final String COPY_PERSPECTIVE = "com.ibm.cic.author.ros.ui.copy.perspective"; //$NON-NLS-1$
	public static final String DELETE_VIEW_ID = "com.ibm.cic.author.ros.ui.delete"; //$NON-NLS-1$
	public static final String DELETE_PERSPECTIVE = "com.ibm.cic.author.ros.ui.perspective.delete"; //$NON-NLS-1$

	public static final String KEY_HIST_PREV_TARGET = "lastTarget"; //$NON-NLS-1$

	/**
	 * Index-parallel with wizardPerspectiveIds, holding copy, delete, copy in both arrays, so any
	 * change here needs the matching change at the same index there.
	 */
	public static final String[] wizardViewIds = new String[] {
			IROSAuthorUIConstants.COPY_VIEW_ID,
			IROSAuthorUIConstants.DELETE_VIEW_ID,
			IROSAuthorUIConstants.COPY_VIEW_ID };

	public static final String[] wizardPerspectiveIds = new String[] {
			IROSAuthorUIConstants.COPY_PERSPECTIVE,
			IROSAuthorUIConstants.DELETE_PERSPECTIVE,
			IROSAuthorUIConstants.COPY_PERSPECTIVE };

}
