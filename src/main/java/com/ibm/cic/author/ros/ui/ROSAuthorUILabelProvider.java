package com.ibm.cic.author.ros.ui;

import com.ibm.cic.common.ui.internal.AbstractCICLabelProvider;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ITableLabelProvider;

/**
 * Label provider that places no overlays on its images.
 */
public class ROSAuthorUILabelProvider extends AbstractCICLabelProvider implements ITableLabelProvider {
	
	/**
	 * No overlays on the lower-left corner of a provider element.
	 * @param flags Describing the element state
	 * @return null
	 */
	@Override
	protected ImageDescriptor[] getLowerLeftOverlays(final int flags) {
		return null;
	}
	
	/**
	 * No overlays on the upper-right corner of a provider element.
	 * @param flags Describing the element state
	 * @return null
	 */
	@Override
	protected ImageDescriptor[] getUpperRightOverlays(final int flags) {
		return null;
	}
	
	/**
	 * No overlays on the lower-right corner of a provider element.
	 * @param flags Describing the element state
	 * @return null
	 */
	@Override
	protected ImageDescriptor[] getLowerRightOverlays(final int flags) {
		return null;
	}
	
	/**
	 * No overlays on the upper-left corner of a provider element.
	 * @param flags Describing the element state
	 * @return null
	 */
	@Override
	protected ImageDescriptor[] getUpperLeftOverlays(final int flags) {
		return null;
	}
	/**
	 * Write failure information to the log.
	 * @param t The throwable.
	 */
	protected void logException(final Throwable t) {
		// Failures are sent to the plug-in log with the default behavior, which also opens an
		// error dialog.
		ROSAuthorUI.logException(t);
	}
}
