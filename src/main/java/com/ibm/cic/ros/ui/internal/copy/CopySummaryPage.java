/*
 * Final wizard page that sums up a copy. It shows a tree of the selected content and, for the
 * destination, its path, whether a repository already exists there, and the required and free disk
 * space. The controls are built once, and their values are read from the shared copy model each
 * time the page gets focus, so they reflect choices made on earlier pages.
 */
package com.ibm.cic.ros.ui.internal.copy;

import com.ibm.cic.author.ros.ui.Messages;
import com.ibm.cic.author.ros.ui.parts.SelectionSummaryTree;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.ui.internal.wizardry.AbstractCicWizardPage;
import com.ibm.cic.ros.ui.internal.parts.DiskSpaceBlock;
import com.ibm.cic.ros.ui.model.AppController;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class CopySummaryPage extends AbstractCicWizardPage
    {
    /**
     * Summary tree over the copy model, refreshed on every focus.
     */
    SelectionSummaryTree fTree;
    public static final String ID = "Summary"; //$NON-NLS-1$
    CopyModel fModel;
    DiskSpaceBlock fDisk;
    /**
     * Shows the destination path, filled in setFocus.
     */
    Label fTargetPath;
    /**
     * Tells whether the destination already holds a repository or will become a new one.
     */
    Label fCreate;
    
    public CopySummaryPage( FormToolkit toolkit, CopyModel model  )
        {
        super( ID, toolkit, Messages.CopySummaryPage_name, Messages.CopySummaryPage_title);
        fModel = model;
        }
    
    /**
     * Lays out the content tree section and a destination section holding the two labels and the
     * disk-space block. The labels start empty until setFocus fills them.
     */
    public void createControl(Composite parent)
        {
        Composite main = new Composite( parent, SWT.NONE );
        main.setLayout( new GridLayout(1, true) );
        main.setLayoutData( new GridData( GridData.FILL_BOTH) );
        getToolkit().adapt( main );
        setControl( main );
        
        Section content = createLaidOutSection( main, Messages.CopySummaryPage_section );
        content.setLayout( new GridLayout(1, true) );
        fTree = new SelectionSummaryTree( content, SWT.NONE, fModel, null );
        fTree.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false ) );
        content.setClient( fTree );
        
        Section targetSection = createLaidOutSection( main, Messages.CopySummaryPage_destinationSection );
        Composite client = new Composite( targetSection, SWT.NONE );
        client.setLayout( new GridLayout( 1, true ) );
        client.setLayoutData( new GridData( GridData.FILL_BOTH) );
        
        targetSection.setLayout( new GridLayout(1, true) );
        targetSection.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false) );
        
        fTargetPath = getToolkit().createLabel( client, "" ); //$NON-NLS-1$
        fTargetPath.setLayoutData( new GridData( GridData.FILL_HORIZONTAL) );
        
        fCreate = getToolkit().createLabel( client, "" ); //$NON-NLS-1$
        fCreate.setLayoutData( new GridData( GridData.FILL_HORIZONTAL) );
        
        fDisk = new DiskSpaceBlock( client, SWT.NONE );
        fDisk.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ));
        
        targetSection.setClient( client );

        }
    
    /**
     * Reloads every shown value from the model. It reads the target's path, so it relies on a
     * destination having been chosen. The space figures are the ones the destination page stored.
     */
    protected void setFocus()
        {
        fTree.refresh();
        fDisk.updateText( fModel.getRequiredSpace(), fModel.getTargetAvailableSpace() );
        fTargetPath.setText( Messages.bind( Messages.CopySummaryPage_locationLabel, fModel.getTarget().getAbsolutePath() ) );
        // Opens the target as a repository only to tell whether one exists there. A null result
        // shows the new-repository message; any other result shows the existing-repository
        // message.
        IRepository repo = AppController.getInstance().synchronousOpenRepository( 
                fModel.getTarget().getAbsolutePath(), 
                fModel.getTarget().getAbsolutePath() );
        if ( repo == null )
            {
            fCreate.setText( Messages.CopySummaryPage_MsgNew );
            }
        else
            {
            fCreate.setText( Messages.CopySummaryPage_MsgExisting );
            }
        }
    
    }
