/*
 * Shows the licenses of the selected content on a wizard page and reads them again each time the
 * page gets focus. setFocus runs under a progress monitor. It collects the offering of every
 * selected IContentVersion from the shared selection model, fetches their licenses into the
 * inherited licenses field, and fires ASYNCH_TRIGGER with this page as data. onEvent catches that
 * event, refreshes the license part and lays it out again. The page registers with AppController
 * when its control is built and unregisters when that control is disposed.
 */
package com.ibm.cic.ros.ui.internal.copy;

import com.ibm.cic.author.ros.ui.Messages;
import com.ibm.cic.author.ros.ui.ROSAuthorUI;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.ui.internal.CicCommonUiPlugin;
import com.ibm.cic.common.ui.internal.wizardry.BaseEclipseStyleLicensePage;
import com.ibm.cic.ros.ui.internal.model.ContentSelectionBasedModel;
import com.ibm.cic.ros.ui.model.AppController;
import com.ibm.cic.ros.ui.model.IContentVersion;
import com.ibm.cic.ros.ui.model.IROSEventListener;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Wizard page that shows the licenses of the selected content and listens for event
 * ASYNCH_TRIGGER with itself as data, which signals that those licenses have been read.
 */
public class LicensePage extends BaseEclipseStyleLicensePage implements IROSEventListener {
	private ContentSelectionBasedModel fSelectionModel;
	GridData data;
	private Composite fParent;

	public LicensePage(FormToolkit toolkit, ContentSelectionBasedModel model) {
		super(toolkit, true);
		this.fSelectionModel = model;
	}

	@Override
	public void createControl(Composite parent) {
		// A one-column wrapper composite lets the license part created by super.createControl fill
		// the page, and the wrapper becomes the page control.
		this.fParent = toolkit.createComposite(parent);
		fParent.setLayout(new GridLayout(1, true));

		super.createControl(this.fParent);
		licensePart.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));

		AppController.getInstance().addEventListener(this);
		setPageComplete(false);
		setControl(fParent);

		// Removing the listener on dispose stops AppController from sending events to a page whose
		// widgets no longer exist.
		fParent.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				AppController.getInstance().removeListener(LicensePage.this);
			}
		});
	}

	@Override
	public void onEvent(int id, Object data) {
		// ASYNCH_TRIGGER: licenses for this page have been read
		if (id == AppController.ASYNCH_TRIGGER && data == this) {
			refreshLicenses();
			Control control = licensePart.getControl();
			if (control instanceof Composite) {
				((Composite) control).layout();
			}
		}
	}

	@Override
	protected void setFocus() {
		// Each focus starts over by resetting the license buttons and marking the page incomplete.
		licensePart.resetButtons();
		setPageComplete(false);
		setErrorMessage(null);

		try {
			// Runs without a cancel option; an error is shown as the page's error message.
			CicCommonUiPlugin.getDefault().runWithSocketMonitor(false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) {
					IContentVersion[] vers = fSelectionModel.getSelection();
					monitor.beginTask(Messages.LicensePage_taskReadLicenses, vers.length);

					ArrayList content = new ArrayList();
					for (int i = 0; i < vers.length; i++) {
						content.add(vers[i].getOffering());
					}

					IOfferingOrFix[] contentArr = new IOfferingOrFix[content.size()];
					contentArr = (IOfferingOrFix[]) content.toArray(contentArr);

					// The fetched licenses go into the inherited field, and the event fired next
					// makes onEvent display them.
					licenses = fetchLicenses(contentArr);
					monitor.done();
					AppController.getInstance().fireEvent(AppController.ASYNCH_TRIGGER, LicensePage.this);
				}
			});
		} catch (InvocationTargetException e) {
			setErrorMessage(ROSAuthorUI.convertToStatus(e).getMessage());
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		super.setFocus();
	}

	@Override
	public boolean shouldSkip() {
		// An empty selection counts as all fixes and returns true, and only a null selection falls
		// back to the inherited rule. For example, a fix plus an offering returns false when the
		// loop reaches the offering.
		IContentVersion[] vers = fSelectionModel.getSelection();
		if (vers != null) {
			for (int i = 0; i < vers.length; i++) {
				if (!vers[i].isFix()) {
					return false;
				}
			}
			return true;
		}
		return super.shouldSkip();
	}
}
