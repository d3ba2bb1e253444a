/*
 * Lets the user choose content versions from an open content model and checks them before the
 * wizard moves on. A vertical sash holds a selection block above a details part. Single-item
 * selections feed the details part, while content selections are copied into the shared
 * ContentSelectionBasedModel and decide whether the page is complete. AppController events connect
 * the page to the rest of the application: focusing fires ASYNCH_TRIGGER to open the content model
 * once, CONTENT_MODEL_UPDATED hands a model to the selection block, and PPA_INDEX_CONNECTED opens
 * the PPA connection dialog. getNextPage loads agent bundles for the selection and stays on this
 * page if loading fails.
 */
package com.ibm.cic.ros.ui.internal.copy;

import com.ibm.cic.author.ros.ui.Messages;
import com.ibm.cic.author.ros.ui.ROSAuthorUI;
import com.ibm.cic.author.ros.ui.SelectionUtils;
import com.ibm.cic.author.ros.ui.parts.ContentDetailPageProvider;
import com.ibm.cic.author.ros.ui.parts.ContentSelectionBlock;
import com.ibm.cic.author.ros.ui.parts.IContentSelectionListener;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.SimpleIdentity;
import com.ibm.cic.common.core.model.proxy.IOfferingReference;
import com.ibm.cic.common.core.pa.internal.model.SiteRepository;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.ui.internal.CicCommonUiPlugin;
import com.ibm.cic.common.ui.internal.wizardry.AbstractCicWizardPage;
import com.ibm.cic.ros.ui.bundles.BundleManager;
import com.ibm.cic.ros.ui.internal.dialogs.PPAConnectDialog;
import com.ibm.cic.ros.ui.internal.model.ContentSelectionBasedModel;
import com.ibm.cic.ros.ui.internal.model.PPAContentSource;
import com.ibm.cic.ros.ui.model.AppController;
import com.ibm.cic.ros.ui.model.IContentModel;
import com.ibm.cic.ros.ui.model.IContentSource;
import com.ibm.cic.ros.ui.model.IContentVersion;
import com.ibm.cic.ros.ui.model.IROSEventListener;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.DetailsPart;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.osgi.framework.Version;

public class SourceSelectionPage extends AbstractCicWizardPage implements IROSEventListener, ISelectionChangedListener,
		IContentSelectionListener {
	/**
	 * contentSelectionChanged writes this selection, and getNextPage and canFlipToNextPage read
	 * it.
	 */
	private ContentSelectionBasedModel fSelectModel;
	private ContentSelectionBlock fSelectBlock;
	private DetailsPart fDetails;
	/**
	 * Stays null until openModel or a CONTENT_MODEL_UPDATED event sets it, and openModel relies on
	 * that null to open the model only once.
	 */
	private IContentModel fModel;

	private ContentDetailPageProvider fDetailProvider;

	public SourceSelectionPage(FormToolkit toolkit, ContentSelectionBasedModel model) {
		super(Messages.SourceSelectionPage_id, toolkit, Messages.SourceSelectionPage_title,
				Messages.SourceSelectionPage_desc);
		this.fSelectModel = model;

	}

	@Override
	public void createControl(Composite parent) {
		SashForm main = new SashForm(parent, SWT.VERTICAL | SWT.SMOOTH);
		setControl(main);
		toolkit.adapt(main);

		Section packageSection = createLaidOutSection(main, Messages.SourceSelectionPage_section);
		packageSection.setLayout(new GridLayout(1, true));

		this.fSelectBlock = new ContentSelectionBlock(packageSection, SWT.NULL, false);
		fSelectBlock.setLayoutData(new GridData(GridData.FILL_BOTH));
		fSelectBlock.addSelectionChangedListener(this);
		fSelectBlock.addContentSelectionListener(this);
		packageSection.setClient(fSelectBlock);

		// Create details part, performing initialization and providing page
		// factory
		ManagedForm mf = new ManagedForm(toolkit, null);
		// selectionChanged sets the input of this details part, and ContentDetailPageProvider
		// supplies its pages.
		this.fDetails = new DetailsPart(mf, main, SWT.NULL);
		fDetailProvider = new ContentDetailPageProvider();
		fDetails.setPageProvider(fDetailProvider);

		// The selection block gets 60 percent of the sash and the details part 40 percent.
		main.setWeights(new int[] { 60, 40 });

		AppController.getInstance().addEventListener(this);

		main.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				AppController.getInstance().removeListener(SourceSelectionPage.this);
			}
		});

		// The page stays incomplete until contentSelectionChanged receives at least one
		// IContentVersion.
		setPageComplete(false);
	}

	@Override
	protected void setFocus() {
		fSelectBlock.setFocus();
		// Event ASYNCH_TRIGGER with this page as data makes onEvent open the content model the first
		// time the page gets focus.
		AppController.getInstance().fireEvent(AppController.ASYNCH_TRIGGER, this);
	}

	@Override
	public IWizardPage getNextPage() {
		// A one-element array so the runnable can hand its status back; a throw in the runnable
		// replaces it with the error.
		final IStatus[] status = { Status.OK_STATUS };
		try {

			CicCommonUiPlugin.getDefault().runWithSocketMonitor(true, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) {
					IContentVersion[] vers = fSelectModel.getSelection();
					monitor.beginTask(Messages.LicensePage_taskReadLicenses, vers.length);

					ArrayList content = new ArrayList();
					// Bundles left from an earlier attempt are unloaded first, so a previous
					// selection's bundles are not carried into this one.
					BundleManager.getInstance().unloadAgentBundles();
					for (int i = 0; i < vers.length; i++) {

						SubProgressMonitor sub = new SubProgressMonitor(monitor, 1);
						// Each offering is loaded separately at one progress unit apiece. The
						// first non-OK status ends the loop and stays in status[0] for the caller.
						// For example, with three selections and a failure on the second, the
						// third is never tried.
						status[0] = BundleManager.getInstance().loadAgentBundles(
								new IOfferingOrFix[] { vers[i].getOffering() });

						if (!status[0].isOK()) {
							sub.done();
							break;
						}

						content.add(vers[i].getOffering());
						sub.done();
					}
				}
			});
		} catch (InvocationTargetException e) {
			status[0] = ROSAuthorUI.convertToStatus(e);
			e.printStackTrace();
		} catch (InterruptedException e) {
			status[0] = Status.CANCEL_STATUS;
			e.printStackTrace();
		}

		// Any non-OK result keeps the wizard here by returning this page. A status matching
		// CANCEL, which includes the InterruptedException case, does this silently. Other failures
		// set the page error message and make the page incomplete. When the status has children,
		// an ErrorDialog listing children of every severity opens first.
		if (!status[0].isOK()) {
			if (!status[0].matches(IStatus.CANCEL)) {
				if (status[0].getChildren().length > 0) {
					ErrorDialog errorDialog = new ErrorDialog(getShell(),
							Messages.SourceSelectionPage_errLicenseLoadHeader, Messages.SourceSelectionPage_errLicenseLoadMsg,
							status[0], IStatus.INFO | IStatus.WARNING | IStatus.ERROR | IStatus.CANCEL);
					errorDialog.open();
				}
				setErrorMessage(status[0].getMessage());
				setPageComplete(false);
			}

			return this;
		}

		return super.getNextPage();
	}

	@Override
	public boolean canFlipToNextPage() {
		// Both a completed page and a non-empty selection in the model are required.
		if (!isPageComplete()) {
			return false;
		}
		if ((this.fSelectModel.getSelection() != null) && (this.fSelectModel.getSelection().length > 0)) {
			return true;
		}
		return false;
	}

	private void openModel() {
		// Once fModel is set, from here or by CONTENT_MODEL_UPDATED, later focus events do
		// nothing.
		if (fModel == null) {
			fModel = ROSAuthorUI.getDefault().refreshContentModel();
			AppController.getInstance().openContentModel(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		}
	}

	@Override
	public void onEvent(int id, Object data) {
		// ASYNCH_TRIGGER: page focused, CONTENT_MODEL_UPDATED: content model created,
		// PPA_INDEX_CONNECTED: connect to PPA requested
		if (id == AppController.ASYNCH_TRIGGER && data == this) {
			openModel();
		} else if (id == AppController.CONTENT_MODEL_UPDATED) {
			fModel = (IContentModel) data;
			fSelectBlock.setModel((IContentModel) data);
			fSelectBlock.setClearCredentialsVisibility();
		} else if (id == AppController.PPA_INDEX_CONNECTED) {
			SiteRepository ppaRepo = null;
			// The data must adapt to SiteRepository. A null or non-adapting value shows an error
			// dialog and stops.
			if (data instanceof IRepository) {
				IRepository repo = (IRepository) data;
				ppaRepo = (SiteRepository) repo.getAdapter(SiteRepository.class);

			}
			if (data == null || ppaRepo == null) {
				MessageDialog.openError(getShell(), Messages.SourceSelectionPage_ppaFailedDlgTitle,
						Messages.SourceSelectionPage_ppaFailedDlgMessage);
				return;
			}
			PPAConnectDialog dlg = new PPAConnectDialog(getShell(), ppaRepo);
			// Cancelling the dialog changes nothing. After OK, declining to connect closes any PPA
			// source in fModel, while connecting either adds a new PPAContentSource or refreshes
			// the existing one.
			if (dlg.open() == IDialogConstants.OK_ID) {
				if (!dlg.shouldConnect()) {
					IContentSource ppa = AppController.getInstance().getPPASource(fModel);
					if (ppa != null) {
						AppController.getInstance().closeContentSource(ppa, false);
					}
				} else {
					IContentSource ppa = AppController.getInstance().getPPASource(fModel);
					if (ppa == null) {
						ppa = new PPAContentSource();
						AppController.getInstance().addSourceToModel(ppa,
								PlatformUI.getWorkbench().getActiveWorkbenchWindow());
					} else {
						AppController.getInstance().refreshPPA(ppa, PlatformUI.getWorkbench().getActiveWorkbenchWindow());
					}
				}
			}
		}

	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		ISelection sel = event.getSelection();
		// The cast expects the selection block to report only structured selections.
		IStructuredSelection ss = (IStructuredSelection) sel;
		// Only a single selected item drives the details part, and zero or several items clear
		// both its input and its selection.
		if (ss.size() == 1) {
			Object selObj = ss.getFirstElement();
			fDetails.setFormInput(selObj);
			fDetails.selectionChanged(null, ss);
		} else {
			fDetails.setFormInput(null);
			fDetails.selectionChanged(null, StructuredSelection.EMPTY);
		}
	}

	/**
	 * Returns a warning message when the offering is a reference whose base offering id and
	 * version cannot be found in the AppController group, and null otherwise. Content that is not
	 * an IOfferingReference, or that lacks either base value, returns null without a lookup. The
	 * message binds the offering id, display string, base id and base version, in that order.
	 */
	private String haveBase(IContentVersion content) {
		IOfferingOrFix offering = content.getOffering();
		if (offering instanceof IOfferingReference) {
			IOfferingReference ref = (IOfferingReference) offering;
			String baseId = ref.getBaseOfferingId();
			String baseVer = ref.getBaseOfferingVersion();
			if (baseId != null && baseVer != null) {
				SimpleIdentity id = new SimpleIdentity(baseId);
				// The OSGi Version constructor throws IllegalArgumentException on a malformed
				// string.
				Version version = new Version(baseVer);
				IOffering off = AppController.getInstance().getGroup()
						.findOffering(id, version, new NullProgressMonitor());
				if (off == null) {
					String msg = Messages.bind(Messages.SourceSelectionPage_missingBaseMsg,
							new Object[] {
									content.getOffering().getIdentity().getId(),
									content.getDisplayString(),
									baseId,
									baseVer });
					return msg;
				}
			}
		}
		return null;
	}

	@Override
	public void contentSelectionChanged(IStructuredSelection selected) {
		// Earlier messages are cleared so each selection change starts without any.
		setMessage(null);
		setErrorMessage(null);

		Object[] sel = SelectionUtils.getSelectionsByType(selected, IContentVersion.class);
		if (sel.length > 0) {
			IContentVersion[] vers = new IContentVersion[sel.length];
			// The entries were already filtered to IContentVersion, so copying them into the typed
			// array cannot fail on element type.
			System.arraycopy(sel, 0, vers, 0, sel.length);
			this.fSelectModel.setSelectedContent(vers);
			setPageComplete(true);
			AppController.getInstance().fireEvent(AppController.CONTENT_SECTION_CHANGED, this);
		} else {
			setPageComplete(false);
			// The no-selection warning appears only when the model has at least one source.
			if (fModel.getSources().length != 0) {
				setMessage(Messages.SourceSelectionPage_errNoSelection, WARNING);
			}
			this.fSelectModel.setSelectedContent(null);
		}

		Object[] sels = SelectionUtils.getSelectionsByType(selected, IContentVersion.class);
		// Each selected update is checked for its base offering. Because setMessage replaces the
		// previous message, only the last missing base's warning stays visible.
		for (int i = 0; i < sels.length; i++) {
			if (sels[i] instanceof IContentVersion) {
				IContentVersion ver = (IContentVersion) sels[i];
				if (ver.isUpdate()) {
					String msg = haveBase(ver);
					if (msg != null) {
						setMessage(msg, WARNING);
					}
				}
			}
		}
	}

}
