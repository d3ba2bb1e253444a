/*
 * Advisor for the main window: it sets a 1024x768 initial size, hides the cool bar, shows the
 * status line and progress indicator, sets the title, and creates the product model before the
 * window opens. After opening, it acquires a PULock and initializes the AppController only if that
 * succeeds. On failure it logs with a dialog and throws, which stops the window from being set up.
 * The lock is released after the window closes. On a close request, each open wizard view is asked
 * to close, and any refusal keeps the window open.
 */
package com.ibm.cic.author.ros.ui;

import com.ibm.cic.common.ui.internal.views.AbstractCicWizardView;
import com.ibm.cic.ros.ui.model.AppController;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class ROSWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {
	

	/**
	 * Set to null in postWindowClose after the lock is released.
	 */
	PULock puLock = new PULock();

    public ROSWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        super(configurer);
    }

    public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
        return new ROSActionBarAdvisor(configurer);
    }
    
    public void preWindowOpen() {
        IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
        configurer.setInitialSize(new Point(1024, 768));
        configurer.setShowCoolBar(false);
        configurer.setShowStatusLine(true);
        configurer.setShowProgressIndicator(true);
        configurer.setTitle(Messages.ROSWorkbenchWindowAdvisor_WindowTitle);
        
		//Create the product model before the window opens.
		IWorkbenchWindow window = getWindowConfigurer().getWindow();
		ROSAuthorUI.getDefault().createProductModel(window);
    }
    
    //Called when close button is pressed
   	public boolean preWindowShellClose() {
		
   		boolean okToClose = true;
   		
		IWorkbenchWindow window = getWindowConfigurer().getWindow();
		IViewReference[] viewRefs = window.getActivePage().getViewReferences();
		
		for(int ix = 0; ix < viewRefs.length; ix++){
			IViewReference viewRef = viewRefs[ix];
			
			// getPart(false) does not restore the view, so views that were never created are
			// skipped.
			IWorkbenchPart part = viewRef.getPart(false);
			if(part != null)
				if(findStringInArray(viewRef.getId(), IROSAuthorUIConstants.wizardViewIds) ){
					// The non-short-circuit &= asks every wizard view to close, even after one has
					// refused.
					okToClose &= closeView(part);
				}
			
				
		}
   
   		
   		return okToClose;
   	}
    
    private boolean closeView(final IWorkbenchPart part){
    	
    	// The cast assumes every view listed in wizardViewIds is an AbstractCicWizardView.
    	final AbstractCicWizardView wizardView = (AbstractCicWizardView)part;
    	return wizardView.close();
    	
    }
    
    
    public void postWindowRestore() {
    	// do nothing
    }
    
    public void postWindowOpen() {
		super.postWindowOpen();
		
		IStatus lockStatus = puLock.acquireLock();
		if (lockStatus.isOK()) {
			AppController.getInstance().init(getWindowConfigurer().getWindow());
		} else {
			ROSAuthorUI.log(lockStatus, true);
			throw new RuntimeException(lockStatus.getMessage());
		}
		
	}
    
	public void postWindowClose() {
		
		if (puLock != null)
			puLock.releaseLock();
		puLock = null;
		
		super.postWindowClose();
	}


	/**
	 * Linear search with equals; a null str matches no entry.
	 */
	private boolean findStringInArray(String str, String[] strings){
		for(int ix = 0; ix < strings.length; ix++){
			if(strings[ix].equals(str))
				return true;
		}
		
		return false;
	}
    
    
}
