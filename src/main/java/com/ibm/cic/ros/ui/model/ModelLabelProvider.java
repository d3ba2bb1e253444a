/*
 * Table label provider for content-model items. Column 0 shows each element's model image and, for
 * IUIItem elements, the display text. Column 1 shows a recommendation icon for recommended
 * IContentVersion entries, and the other cells stay blank.
 */
package com.ibm.cic.ros.ui.model;

import com.ibm.cic.author.ros.ui.PUImages;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

public class ModelLabelProvider implements ITableLabelProvider {

	public Image getColumnImage(Object element, int columnIndex) {
		if (columnIndex == 0) {
			return PUImages.getInstance().getModelItemImage(element);
		}
		else {
			// marker for recommended versions
			if (columnIndex == 1 && element instanceof IContentVersion) {
				IContentVersion ver = (IContentVersion)element;
				if (ver.isRecommended()) {
					return PUImages.getInstance().getImage(PUImages.OBJ_RECOMMEND);
				}
			}
		}
		// Null leaves the cell without an image, for example column 1 for a version that is not
		// recommended, or any column from 2 upward.
		return null;
	}

	public String getColumnText(Object element, int columnIndex) {
		if (columnIndex == 0 && element instanceof IUIItem) {
			IUIItem item = (IUIItem)element;
			return item.getDisplayString();
		}

		// Only column 0 carries text, and elements that are not IUIItem get none.
		return null;
	}

	public void addListener(ILabelProviderListener listener) {
	}

	public void dispose() {
	}

	/**
	 * Always false, so no property change makes a viewer relabel an element.
	 */
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	public void removeListener(ILabelProviderListener listener) {
	}
	
	
}
