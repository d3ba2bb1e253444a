package com.ibm.cic.ros.iwm.internal.ui;

import com.ibm.cic.common.core.model.IContent;

/**
 * Data of the FETCH_COMPLETE event: the copied content and the size of its artifacts.
 */
public class CopyCompleteEvent {

	private IContent fContent;
	private long fSize;

	public CopyCompleteEvent(IContent content, long size) {
		this.fContent = content;
		// No checks are made: the content and size are kept exactly as passed.
		this.fSize = size;
	}

	public IContent getContent() {
		return this.fContent;
	}

	/**
	 * The size in bytes of the copied artifacts.
	 */
	public long getSize() {
		return this.fSize;
	}

}
