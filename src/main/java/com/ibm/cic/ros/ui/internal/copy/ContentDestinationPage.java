/*
 * Wizard page where the user picks the folder that copied content goes to. It checks the folder,
 * the disk space the copy needs, and the base offerings that selected updates depend on. Showing
 * the page fires an asynchronous trigger, and the event handler then asks the controller to
 * resolve the selection's artifacts. When they arrive, it fills the folder choices and records the
 * total download size; if a target is set, it also asks which artifacts the target repository
 * lacks. Required space comes from those missing artifacts, or from the full download when the
 * target cannot be opened as a repository. Typing or browsing runs the same checks through
 * validateDestination. The page listens to controller events from construction until its control
 * is disposed.
 */
package com.ibm.cic.ros.ui.internal.copy;

import com.ibm.cic.author.ros.ui.Messages;
import com.ibm.cic.author.ros.ui.ROSAuthorUI;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.SimpleIdentity;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.model.proxy.IOfferingReference;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.utils.DeviceSystem;
import com.ibm.cic.common.downloads.SizeInfo;
import com.ibm.cic.common.ui.internal.wizardry.AbstractCicWizardPage;
import com.ibm.cic.ros.ui.internal.parts.DiskSpaceBlock;
import com.ibm.cic.ros.ui.model.AppController;
import com.ibm.cic.ros.ui.model.IContentModel;
import com.ibm.cic.ros.ui.model.IContentSource;
import com.ibm.cic.ros.ui.model.IContentVersion;
import com.ibm.cic.ros.ui.model.IROSEventListener;

import java.io.File;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.osgi.framework.Version;

public class ContentDestinationPage extends AbstractCicWizardPage implements IROSEventListener
    {
    /**
     * Editable drop-down of writeable repository locations; its text is the destination path that
     * gets checked.
     */
    private Combo fChoices;
    /**
     * Text selection saved on each edit, restored the next time the combo gains focus, and then
     * cleared.
     */
    private Point fPreservedSelection;
    private Button fBrowse;
    /**
     * Destination opened as a repository, or null. Each reopen first removes the previous one from
     * the controller's group.
     */
    private IRepository fTargetRepo;
    private CopyModel fModel;
    /**
     * Download size of every artifact in the selection, used as the required space when there is
     * no target repository to compare against.
     */
    private long fTotalDownload;
    private DiskSpaceBlock fDiskBlock;
	/**
	 * Artifacts resolved for the selection, null until the CONTENT_ARTIFACTS_RESOLVED event.
	 * validateDestination asks for missing artifacts only once this is set.
	 */
	private IArtifact[] fAllArtifacts;
    
    public static final String PAGE_ID = "Destination"; //$NON-NLS-1$
    
    /**
     * Registers with the controller on construction; the dispose listener added in createControl
     * removes the registration.
     */
    public ContentDestinationPage(FormToolkit toolkit, CopyModel model)
        {
        super( PAGE_ID, toolkit, Messages.ContentDestinationPage_PageDesc );
        setTitle(Messages.ContentDestinationPage_PageTitle);
        fModel = model;
        AppController.getInstance().addEventListener( this );
        }
    
    /**
     * Builds a section with the location combo and browse button, and a section with the
     * disk-space block. The page starts incomplete and stays so until a destination passes
     * validation.
     */
    public void createControl(Composite parent)
        {
        Composite main = new Composite( parent, SWT.NONE );
        setControl( main );
        main.setLayout( new GridLayout(1, true) );
        getToolkit().adapt( main );
        
        // Section to hold the browse
        Section locationSection = createLaidOutSection( main, Messages.ContentDestinationPage_SectionDesc );
        locationSection.setLayout( new GridLayout(1, true) );
        locationSection.setLayoutData( new GridData( GridData.FILL_HORIZONTAL) );
        
        Composite comboButton = new Composite( locationSection, SWT.NONE);
        comboButton.setLayout( new GridLayout(2, false) );
        comboButton.setLayoutData( new GridData( GridData.FILL_HORIZONTAL) );
        
        fChoices = new Combo( comboButton, SWT.DROP_DOWN );
        fChoices.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false) );
        getToolkit().adapt( fChoices, false, true );
        
        fBrowse = getToolkit().createButton( comboButton, Messages.ContentDestinationPage_BrowseButton, SWT.PUSH );
        fBrowse.addSelectionListener( new SelectionListener()
            {
                public void widgetDefaultSelected(SelectionEvent e)
                    {
                    
                    }
                public void widgetSelected(SelectionEvent e)
                    {
               		doBrowse();
                    }
            } );
        locationSection.setClient( comboButton );

        // Revalidate whenever the typed destination differs from the current target
        fChoices.addModifyListener( new ModifyListener()
            {
                public void modifyText(ModifyEvent e)
                    {
                    // The selection is saved before validating. Text equal to the current target's
                    // absolute path returns early, so re-entering the accepted target does not
                    // trigger a second validation.
                    fPreservedSelection = fChoices.getSelection();
                    if ( fModel.getTarget() != null  )
                    	{
                    	String newText = fChoices.getText();
                    	if ( newText != null && newText.equals( fModel.getTarget().getAbsolutePath() ) )
                    		{
                    		return;
                            }
                        }
                    validateDestination();
                    }
            });
        
        fChoices.addFocusListener( new FocusListener()
            {
            public void focusGained(FocusEvent e)
                {
                // Puts back the selection saved by the last edit, and only once.
                if ( fPreservedSelection != null )
                    {
                    fChoices.setSelection( fPreservedSelection );
                    fPreservedSelection = null;
                    }
                }
            public void focusLost(FocusEvent e)
                {
                
                } 
            }
        );
        

        // Destination section
        Section diskSection = createLaidOutSection( main, Messages.ContentDestinationPage_DestSectionDesc );
        diskSection.setLayout( new GridLayout(1, true) );
        diskSection.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_FILL | GridData.FILL_BOTH) );
        fDiskBlock = new DiskSpaceBlock( diskSection, SWT.NONE );
        fDiskBlock.setLayoutData( new GridData( GridData.FILL_HORIZONTAL) );
        diskSection.setClient( fDiskBlock );
        
        main.addDisposeListener( new DisposeListener()
            {
            public void widgetDisposed(DisposeEvent e)
                {
                AppController.getInstance().removeListener( ContentDestinationPage.this );
                }
            } );
        
        setPageComplete( false );
        }
    
    /**
     * Shows an error and marks the page incomplete when the free space on the target is not enough
     * for the required space; otherwise clears the error and completes the page.
     */
    private void updateEnablementFromSpace()
        {
        if ( !updateSpaceInfo( fModel.getTarget() ) )
            {
            setPageComplete( false );
            setErrorMessage(Messages.ContentDestinationPage_ErrFreeSpace);
            }
        else
            {
            setErrorMessage( null );
            setPageComplete( true );
            }
        }
    
    /**
     * Drops any earlier target repository from the controller's group, then opens the target path
     * synchronously, passing the path as both arguments. The result may be null, and callers then
     * treat the target as having no repository.
     */
    private void openTargetAsRepo()
        {
        if ( fTargetRepo != null )
            {
            AppController.getInstance().getGroup().removeRepository( fTargetRepo );
            fTargetRepo = null;
            }
        fTargetRepo = AppController.getInstance().synchronousOpenRepository( 
                fModel.getTarget().getAbsolutePath(), 
                fModel.getTarget().getAbsolutePath() );
        }
    
    /**
     * Finds the first selected update whose base offering, given by id and version, is missing
     * from the controller's group; it shows an error naming that update and marks the page
     * incomplete. Otherwise it clears the error and marks the page complete. Updates that are not
     * offering references, or that lack a base id or version, are not checked. Because it always
     * sets completion, onEvent runs it only after the space check has passed.
     */
    private void checkForBases()
    	{
    	IContentVersion [] vers = fModel.getSelection();
    	for (int i = 0; i < vers.length; i++) 
    		{
			if ( vers[i].isUpdate() )
				{
				IOfferingOrFix offering = vers[i].getOffering();
				if ( offering instanceof IOfferingReference )
					{
					IOfferingReference ref = (IOfferingReference)offering;
					String baseId = ref.getBaseOfferingId();
					String baseVer = ref.getBaseOfferingVersion();
					if(baseId != null && baseVer != null)
						{
						SimpleIdentity id = new SimpleIdentity( baseId );
						// The stored base version string is parsed as an OSGi version, such as
						// 1.2.0.
						Version version = new Version( baseVer );
						IOffering off = AppController.getInstance().getGroup().findOffering( id, version, new NullProgressMonitor() );
						if ( off == null )
							{
							String msg = Messages.bind( Messages.ContentDestinationPage_missingBase, new Object[] {baseId, baseVer, ref.getIdentity().getId(), ref.getVersion().toString()} );
							setErrorMessage( msg );
							setPageComplete( false );
							return;
							}
						}
					}
				
				}
		}
    	setErrorMessage( null );
    	setPageComplete( true );
    	}
    
    /**
     * Opens a folder chooser. A cancelled dialog returns null and leaves the combo unchanged.
     * Setting the combo text also fires the modify listener, so the chosen folder may be validated
     * twice.
     */
    private void doBrowse()
    	{
    	DirectoryDialog dlg = new DirectoryDialog( getShell() );
    	dlg.setText( Messages.ContentDestinationPage_DirDlgTitle );
    	dlg.setMessage( Messages.ContentDestinationPage_DirDlgDesc );
    	String dir = dlg.open();
    	if ( dir != null )
    		{
    		fChoices.setText( dir );
    		validateDestination();
    		}
    	
    	}
    
    /**
     * Checks the combo text in order: the path exists, is a directory, and is writable. The first
     * check that fails shows its message and clears the model target. For a usable folder, the
     * target is set, opened as a repository and checked for base offerings. If that passes, either
     * the target's missing artifacts are requested or, with no repository or no resolved artifacts
     * yet, the full download size is checked against free space. A failed base check clears the
     * target again.
     */
    private void validateDestination()
    	{
    	File test = new File( fChoices.getText() );
        if ( !test.exists() )
            {
            setErrorMessage(Messages.ContentDestinationPage_ErrNotExist);
            fModel.setTarget( null );
            setPageComplete( false );            
            }
        else if ( !test.isDirectory() )
            {
            setErrorMessage(Messages.ContentDestinationPage_ErrNotDir);
            fModel.setTarget( null );
            setPageComplete( false );
            }
        else if ( !test.canWrite() )
            {
            setErrorMessage(Messages.ContentDestinationPage_ErrNoWrite);
            fModel.setTarget( null );
            setPageComplete( false );
            }
        else
            {
            fModel.setTarget( test );
            setErrorMessage( null );
            openTargetAsRepo();
            checkForBases();
            if ( isPageComplete() )
            	{
            	if ( fTargetRepo != null && fAllArtifacts != null )
            		{
            		AppController.getInstance().getMissingArtifacts( fTargetRepo, fAllArtifacts, ROSAuthorUI.getActiveWorkbenchWindow() );
            		}
            	else
            		{
            		fModel.setRequiredSpace( fTotalDownload );
            		updateEnablementFromSpace();
            		}
            	}
            else
            	{
            	fModel.setTarget( null );
            	}
            
            }
    	}
    
    /**
     * Reads the free space for the file. When that reads 0, it walks parent files to the top of
     * the path and reads the space there instead. The value is stored in the model and shown in
     * the disk block. Returns true only when required space is strictly below free space; for
     * example, 500 needed with exactly 500 free returns false.
     */
    private boolean updateSpaceInfo( File file )
    	{
        long freeSpace = DeviceSystem.getFreeSpace( file );
        if ( freeSpace == 0 )
            {
            while( file.getParentFile() != null )
                {
                file = file.getParentFile();
                }
            freeSpace = DeviceSystem.getFreeSpace( file );
            }
        fModel.setTargetAvailableSpace( freeSpace );
        fDiskBlock.updateText( fModel.getRequiredSpace(), freeSpace );
        if ( fModel.getRequiredSpace() < fModel.getTargetAvailableSpace() )
        	{
        	return true;
        	}
        else return false;
    	}
    
    /**
     * Refills the choices with the location of each writeable content source; read-only sources
     * are left out.
     */
    private void populateCombo()
        {
        fChoices.removeAll();
        IContentModel model = ROSAuthorUI.getDefault().getContentModel();
        IContentSource[] sources = model.getSources();
        for ( int i = 0; i < sources.length; i++ )
            {
            if ( sources[i].isWriteable() )
                {
                fChoices.add( sources[i].getRepository().getLocationStr() );
                }
            }
        }
    
    protected void setFocus()
        {
        // The trigger below carries this page as its data, and onEvent acts on it only when the
        // data is this page.
        fChoices.setFocus();
        // ask for the artifacts of the current selection (handled in onEvent)
        AppController.getInstance().fireEvent( AppController.ASYNCH_TRIGGER, this );
        }
    
    /**
     * Hands the copy model to the controller so it can resolve the artifacts of the selection.
     */
    private void getArtifacts()
        {
        AppController.getInstance().getArtifacts( fModel, ROSAuthorUI.getActiveWorkbenchWindow() );
        }
    
    /**
     * Adds the size info of each artifact into one SizeInfo started at zero, and returns its
     * download size.
     */
    private long getDownloadSize( IArtifact[] artifacts )
    	{
    	SizeInfo info = new SizeInfo( 0, 0 );
    	
    	for ( int i = 0; i < artifacts.length; i++ )
            {
            info.add( artifacts[i].getContentInfo().getSizeInfo() );
            }
    	return info.getDownloadSize();
    	}
    	
    /**
     * Reacts to three controller events: this page's own trigger, artifacts resolved for the whole
     * selection, and artifacts resolved against the target repository.
     */
    public void onEvent(int id, Object data)
        {
        if ( id == AppController.ASYNCH_TRIGGER && data == this )
            {
            getArtifacts();
            }
        // all artifacts of the selection are known
        else if ( id == AppController.CONTENT_ARTIFACTS_RESOLVED )
            {
            // The choices are rebuilt each time, and the current target, if any, is put back as
            // the combo text.
            populateCombo();
            if ( fModel.getTarget() != null )
                {
                fChoices.setText( fModel.getTarget().toString() );
                }
            // The event data is the artifact array. It is kept so that a later change of
            // destination can ask again for missing artifacts.
            fAllArtifacts = (IArtifact[])data;
            fModel.setArtifacts( fAllArtifacts );
            fTotalDownload = getDownloadSize( fAllArtifacts );
            if ( fModel.getTarget() != null ) 
            	{
            	openTargetAsRepo();
            	if ( fTargetRepo != null )
            		{
            		AppController.getInstance().getMissingArtifacts( 
                            fTargetRepo, fAllArtifacts, 
                            ROSAuthorUI.getActiveWorkbenchWindow() );            		
            		}            	
            	else
            		{
                	fModel.setRequiredSpace( fTotalDownload );
                	updateEnablementFromSpace();
            		if ( isPageComplete() )
            			{
            			checkForBases();
            			}
            		}
            	}
            }
        // artifacts missing from the target repository are known
        else if ( id == AppController.REPO_ARTIFACTS_RESOLVED )
        	{
        	// From here the model holds only the artifacts the target lacks, so required space
        	// counts just those. For example, if 3 of 5 artifacts already exist at the target,
        	// only the other 2 are sized.
        	fModel.setArtifacts( (IArtifact[])data );
        	fModel.setRequiredSpace( getDownloadSize( (IArtifact[])data ) );
        	if ( fModel.getTarget() != null ) 
	            {
        		updateEnablementFromSpace();
        		if ( isPageComplete() )
					{
					checkForBases();
					}
	            } 
        	}
        }
    }
