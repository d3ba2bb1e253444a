/*
 * Serves a JFace tree viewer from an IContentModel. The model's sources are the roots, and
 * getChildren walks down from sources to items, to versions, to service content, while getParent
 * walks back up so the viewer can reveal elements. It holds no state, so inputChanged and dispose
 * have nothing to do.
 */
package com.ibm.cic.ros.ui.model;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Tree of an IContentModel: sources, their items, the items' versions and the versions' service
 * content.
 */
public class ModelContentProvider implements ITreeContentProvider {

	private static final Object[] NONE = new Object[0];

	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof IContentModel)
			return ((IContentModel) inputElement).getSources();
		// Any other input is treated as a subtree root, so a source, item or version can be given
		// to the viewer directly.
		return getChildren(inputElement);
	}

	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof IContentSource)
			return ((IContentSource) parentElement).getContentItems();
		if (parentElement instanceof IContentItem)
			return ((IContentItem) parentElement).getVersions();
		if (parentElement instanceof IContentVersion)
			return ((IContentVersion) parentElement).getServiceContent();
		return NONE;
	}

	/**
	 * Service content has the version it services as parent; sources have none.
	 */
	public Object getParent(Object element) {
		// IServiceContent must be tested before IContentVersion because it extends it; swapped,
		// service content would report its item instead of the serviced version.
		if (element instanceof IServiceContent)
			return ((IServiceContent) element).getServiced();
		if (element instanceof IContentVersion)
			return ((IContentVersion) element).getParent();
		if (element instanceof IContentItem)
			return ((IContentItem) element).getParent();
		return null;
	}

	public boolean hasChildren(Object element) {
		// Asks the element itself rather than fetching its children; an element that is not an
		// IUIItem never expands.
		if (element instanceof IUIItem)
			return ((IUIItem) element).hasChildren();
		return false;
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

}
