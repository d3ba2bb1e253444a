package com.ibm.cic.ros.ui.model;

import com.ibm.cic.common.core.repository.IRepository;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The list of opened content sources (repositories), the input of the content trees.
 */
public interface IContentModel {

	/**
	 * Adds a source for the repository, or returns the source already holding it.
	 */
	public IContentSource addContentSource(IRepository repo);

	/**
	 * Adds the source unless an equal one is already there.
	 */
	public void addContentSource(IContentSource source);

	/**
	 * Removes the source in the model that matches the given one; does nothing when none matches.
	 */
	public void removeContentSource(IContentSource source);

	/**
	 * Returns a new array on each call, so changing it leaves the model alone.
	 */
	public IContentSource[] getSources();

	/**
	 * Opens every source and reads its content.
	 */
	public void openSources(IProgressMonitor monitor);

}
