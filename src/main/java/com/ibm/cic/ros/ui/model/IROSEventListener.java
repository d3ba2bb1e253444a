package com.ibm.cic.ros.ui.model;

/**
 * Receives the events AppController fires, on the UI thread. The ids are the AppController
 * constants; the data depends on the id.
 */
public interface IROSEventListener {

	/**
	 * Runs on the UI thread, so widgets can be used directly.
	 */
	public void onEvent(int id, Object data);

}
