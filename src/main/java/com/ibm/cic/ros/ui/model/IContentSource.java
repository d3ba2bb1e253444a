package com.ibm.cic.ros.ui.model;

import com.ibm.cic.common.core.repository.IRepository;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.w3c.dom.Element;

/**
 * A repository in the content model, holding one item per package.
 */
public interface IContentSource extends IUIItem {

	/**
	 * Returns the repository, or null while the source is not open.
	 */
	public IRepository getRepository();

	public boolean isWriteable();

	public boolean isService();

	public void setService(boolean isService);

	/**
	 * One item per package; these are the children of the source in the content tree.
	 */
	public IContentItem[] getContentItems();

	/**
	 * Opens the repository if needed and reads its content.
	 */
	public IStatus open(IProgressMonitor monitor);

	/**
	 * Restores this source from an element written by store.
	 */
	public void fromElement(Element node);

	/**
	 * Writes this source into the element; returns null when the source cannot be stored.
	 */
	public Element store(Element storage);

}
