/*
 * Listens to AppController events and forwards the start and completion of an offering's fetch to
 * the IwmRepository found for that offering in the controller's group. Each notification carries
 * fixed English messages and the shared properties from Utils. Both paths stop without notifying
 * when the offering has no repository or no IwmRepository is found.
 */
package com.ibm.cic.ros.iwm.internal.ui;

import com.ibm.cic.common.core.iwm.internal.model.IwmRepository;
import com.ibm.cic.common.core.iwm.internal.util.IwmUtils;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.logging.Logger;
import com.ibm.cic.ros.ui.model.AppController;
import com.ibm.cic.ros.ui.model.IROSEventListener;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class IwmROSUIListener implements IROSEventListener {

	private static final Logger log = Logger.getLogger(IwmROSUIListener.class);
	
	/**
	 * Fixed messages passed to IwmRepository; they are not localized.
	 */
	private static final String BEGIN_COPY = "Begin copy";
	private static final String COPY_COMPLETE = "Copy complete";
	private static final String SUCCESSFUL_MESSAGE = "Successful";
	private static final String CANCELLED_MESSAGE = "Cancelled";
	
	/**
	 * Only events BEGIN_FETCH and FETCH_COMPLETE are handled; other ids, or data of an unexpected
	 * type, are silently ignored.
	 */
	public void onEvent(int id, Object data) {
		if (id == AppController.BEGIN_FETCH) {
			if (data instanceof IOffering) {
				beginFetch((IOffering) data);
			}
		} else if (id == AppController.FETCH_COMPLETE) {
			if (data instanceof CopyCompleteEvent) {
				fetchComplete( (CopyCompleteEvent) data);
			}
		}
	}
	
	private void beginFetch(IOffering offering) {
		// Make sure we have something IWM can use.
		IRepository repository = offering.getRepository();
		if (repository == null) {
			return;
		}

		IwmRepository iwmRepository = getIwmRepository(offering);
		if (iwmRepository == null) {
			return;
		}

		log.debug(new StringBuffer().append("Notifying begin fetch for ").append(offering.getName()).append("...").toString()); //$NON-NLS-1$ //$NON-NLS-2$

		iwmRepository.notifyBeginFetch(offering, BEGIN_COPY, Utils.getIwmMessageProperties());
	}

	public void fetchComplete(CopyCompleteEvent info) {
		// The event's content is cast to IOffering without a check, so a FETCH_COMPLETE event must
		// carry an offering.
		IOffering offering = (IOffering) info.getContent();
		IRepository repository = offering.getRepository();
		if (repository == null) {
			return;
		}

		IwmRepository iwmRepository = getIwmRepository(offering);
		if (iwmRepository == null) {
			return;
		}

		log.debug(new StringBuffer().append("Notifying fetch completion for ").append(offering.getName()).append("...").toString()); //$NON-NLS-1$ //$NON-NLS-2$

		// The status is always Status.OK_STATUS, so the message sent is always "Successful".
		// info.getSize() is given for both size arguments.
		iwmRepository.notifyFetchComplete(offering, COPY_COMPLETE, getStatusMessage(Status.OK_STATUS), info.getSize(), info.getSize(),
				Utils.getIwmMessageProperties());
	}
	
	/**
	 * Looks the repository up within the AppController's current group, so the result depends on
	 * which group the controller holds at call time.
	 */
	public static IwmRepository getIwmRepository(IOffering offering) {
		return IwmUtils.getIwmRepository(AppController.getInstance().getGroup(), offering);
	}
	/**
	 * Returns the success text for an OK status and the cancel text for a cancel status. A null
	 * status or any other status gives an empty string.
	 */
	private String getStatusMessage(IStatus status) {
		String message = ""; //$NON-NLS-1$
		if (status != null) {
			if (status.isOK()) {
				message = SUCCESSFUL_MESSAGE;
			} else if (status.matches(IStatus.CANCEL)) {
				message = CANCELLED_MESSAGE;
			} 
		}
		return message;
	}
}
