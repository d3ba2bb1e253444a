package com.ibm.cic.ros.ui.internal.delete;

import com.ibm.cic.author.ros.ui.Messages;
import com.ibm.cic.author.ros.ui.ROSAuthorUI;
import com.ibm.cic.author.ros.ui.SelectionUtils;
import com.ibm.cic.author.ros.ui.parts.ContentDetailPageProvider;
import com.ibm.cic.author.ros.ui.parts.ContentSelectionBlock;
import com.ibm.cic.author.ros.ui.parts.IContentSelectionListener;
import com.ibm.cic.common.ui.internal.wizardry.AbstractCicWizardPage;
import com.ibm.cic.ros.ui.internal.model.ContentSelectionBasedModel;
import com.ibm.cic.ros.ui.model.AppController;
import com.ibm.cic.ros.ui.model.IContentModel;
import com.ibm.cic.ros.ui.model.IContentVersion;
import com.ibm.cic.ros.ui.model.IROSEventListener;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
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

/**
 * Wizard page where the user picks content versions to delete; the chosen IContentVersion items
 * are pushed into the shared model so later pages and the finish step see them.
 */
public class DeleteContentSelectionPage extends AbstractCicWizardPage implements IROSEventListener, ISelectionChangedListener, IContentSelectionListener {
	ContentSelectionBlock fSelectBlock;
	ContentDetailPageProvider fDetailProvider;
	DetailsPart fDetails;
	ContentSelectionBasedModel fSelectModel;
	IContentModel fModel;
	
	/**
	 * 
	 * @param toolkit
	 * @param model receives the selected content versions
	 */
	public DeleteContentSelectionPage(FormToolkit toolkit, ContentSelectionBasedModel model){
		super(Messages.DeleteContentSelectionPage_id, toolkit, Messages.DeleteContentSelectionPage_title, Messages.DeleteContentSelectionPage_desc);
		fSelectModel = model;
	}

	/* (non-Javadoc)
	 * @see com.ibm.cic.common.ui.internal.wizardry.AbstractCicWizardPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createControl(Composite parent) {
		// The sash splits the page vertically, with the selection tree above and the details part
		// below; the weights later give them 60 and 40 parts of the height.
		SashForm main = new SashForm(parent, SWT.SMOOTH | SWT.VERTICAL);
		setControl(main);
		toolkit.adapt(main);
		
		Section packageSection = createLaidOutSection(main, Messages.DeleteContentSelectionPage_section);
		packageSection.setLayout(new GridLayout(1, true));
		
		fSelectBlock = new ContentSelectionBlock(packageSection, SWT.NULL, true);
		fSelectBlock.setLayoutData(new GridData(GridData.FILL_BOTH));
		fSelectBlock.addSelectionChangedListener(this);
		fSelectBlock.addContentSelectionListener(this);
		
		packageSection.setClient(fSelectBlock);
		
		ManagedForm mf = new ManagedForm(toolkit, null);
		fDetails = new DetailsPart(mf, main, SWT.NULL);

		fDetailProvider = new ContentDetailPageProvider();
		fDetails.setPageProvider(fDetailProvider);

		main.setWeights(new int[]{60, 40});

		// The page listens to application events for as long as its control lives; the dispose
		// listener removes it, so a disposed page never gets events.
		AppController.getInstance().addEventListener(this);
		main.addDisposeListener(new DisposeListener(){
			public void widgetDisposed(DisposeEvent e) {
				AppController.getInstance().removeListener(DeleteContentSelectionPage.this);
			}});
		
		// Nothing is selected yet, so Next and Finish stay disabled until contentSelectionChanged
		// finds at least one content version.
		setPageComplete(false);
	}

	/**
	 * Guarded by fModel so the content model is refreshed and opened only on the first call,
	 * however often the page regains focus.
	 */
	private void openModel() {
		if (fModel == null){
			// load the content model once and open it in the active window
			fModel = ROSAuthorUI.getDefault().refreshContentModel();
			
			AppController.getInstance().openContentModel(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.cic.common.ui.internal.wizardry.AbstractCicWizardPage#setFocus()
	 */
	@Override
	protected void setFocus() {
		// The event is fired with this page as its data; onEvent acts on ASYNCH_TRIGGER only when
		// the data is this page, so other listeners' ASYNCH_TRIGGER events do not open the model
		// here.
		fSelectBlock.setFocus();
		// event ASYNCH_TRIGGER comes back to onEvent and opens the model
		AppController.getInstance().fireEvent(AppController.ASYNCH_TRIGGER, this);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.cic.ros.ui.model.IROSEventListener#onEvent(int, java.lang.Object)
	 */
	public void onEvent(int eventId, Object data) {
		// Event CONTENT_MODEL_UPDATED carries the content model to show; the data is cast to
		// IContentModel, so such an event with other data fails here.
		if (eventId == AppController.CONTENT_MODEL_UPDATED){
			fSelectBlock.setModel((IContentModel)data);
			fSelectBlock.setClearCredentialsVisibility();
		}else if (eventId == AppController.ASYNCH_TRIGGER){
			if (data == this){
				openModel();
			}
		}
	}

	public void selectionChanged(SelectionChangedEvent event) {
		// don't care
	}

	public void contentSelectionChanged(IStructuredSelection itemSelection) {
		setMessage(null);
		// Only IContentVersion items count; other nodes in the selection, such as sources, are
		// dropped. A selection holding no versions is treated as empty.
		Object[] sel = SelectionUtils.getSelectionsByType(itemSelection, IContentVersion.class);
		if (sel.length > 0){
			setPageComplete(true);
			setErrorMessage(null);
			
			IContentVersion[] vers = new IContentVersion[sel.length];
			// The result is copied into a typed array because setSelectedContent takes
			// IContentVersion[] rather than Object[].
			System.arraycopy(sel, 0, vers, 0, sel.length);
			fSelectModel.setSelectedContent(vers);
		} else {
			setPageComplete(false);
			setMessage(Messages.DeleteContentSelectionPage_errNoSelection, IMessageProvider.WARNING);
			// An empty selection clears the model, so the summary and finish steps never act on an
			// earlier selection.
			fSelectModel.setSelectedContent(null);
		}
	}
}
