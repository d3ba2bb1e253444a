package com.ibm.cic.author.ros.ui;

/**
 * Image cache of the quick start view: the plug-in's label provider, whose images live as long as
 * the view it is connected to.
 */
public class ROSQSImageCache extends ROSAuthorUILabelProvider {

	public ROSQSImageCache() {
		// Behaves exactly as the label provider and adds no state.
		super();
	}
}
