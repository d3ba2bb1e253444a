package com.ibm.cic.author.ros.ui;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Selection helpers.
 */
public class SelectionUtils {

	private SelectionUtils() {
	}

	/**
	 * Returns the selected elements that are instances of the type, in selection order.
	 */
	public static Object[] getSelectionsByType(IStructuredSelection selection, Class type) {
		ArrayList ret = new ArrayList();
		// A null selection gives an empty array, never null.
		if (selection != null) {
			for (Iterator iter = selection.iterator(); iter.hasNext();) {
				Object next = iter.next();
				if (type.isInstance(next))
					ret.add(next);
			}
		}
		// The result is Object[], not an array of the type, so callers cast each element.
		return ret.toArray();
	}

}
