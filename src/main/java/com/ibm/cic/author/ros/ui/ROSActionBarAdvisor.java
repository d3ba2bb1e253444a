package com.ibm.cic.author.ros.ui;

import com.ibm.cic.common.ui.internal.actions.ShowViewAction;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * An action bar advisor is responsible for creating, adding, and disposing of
 * the actions added to a workbench window. Each window will be populated with 
 * new actions.
 */
public class ROSActionBarAdvisor extends ActionBarAdvisor implements IROSAuthorUIConstants {

	// Actions - important to allocate these only in makeActions, and then use them
	// in the fill methods.  This ensures that the actions aren't recreated
	// when fillActionBars is called with FILL_PROXY.
	private IWorkbenchAction quitAction;
	private IAction getPkgsAction;
	private IAction delPkgAction;
	private IWorkbenchAction helpContentsAction;
	private IWorkbenchAction dynamicHelpAction;
	private IWorkbenchAction searchHelpAction;
    private IWorkbenchAction aboutAction;
    private IWorkbenchAction openPreferences;

    public ROSActionBarAdvisor(IActionBarConfigurer configurer) {
        super(configurer);
    }

    /**
     * Runs once per window before the fill methods; registering hands each action to the advisor
     * so it is disposed with the window.
     */
    protected void makeActions(final IWorkbenchWindow window) {
    	// Each action opens the view in its own perspective, using the same pairs listed in the
    	// constants interface.
    	getPkgsAction = new ShowViewAction(window, COPY_PERSPECTIVE, COPY_VIEW_ID);
        register(getPkgsAction);
    	delPkgAction = new ShowViewAction(window, DELETE_PERSPECTIVE, DELETE_VIEW_ID);
        register(delPkgAction);
        
        quitAction = ActionFactory.QUIT.create(window);
        register(quitAction);

        helpContentsAction = ActionFactory.HELP_CONTENTS.create(window);
        register(helpContentsAction);
        dynamicHelpAction = ActionFactory.DYNAMIC_HELP.create(window);
        register(dynamicHelpAction);        
        searchHelpAction = ActionFactory.HELP_SEARCH.create(window);
        register(searchHelpAction);        
        aboutAction = ActionFactory.ABOUT.create(window);
        register(aboutAction);       
        openPreferences = ActionFactory.PREFERENCES.create(window);
        register(openPreferences);       
   }

    /**
     * Builds File and Help menus from the actions created in makeActions; calling it before
     * makeActions would add null actions.
     */
    protected void fillMenuBar(IMenuManager menuBar) {
    	// File
        MenuManager fileMenu = new MenuManager(Messages.ROSActionBarAdvisor_FileMenu, "file"); //$NON-NLS-1$
        menuBar.add(fileMenu);
        
        	// The Open submenu has a null id, so contributions cannot target it by id.
        	MenuManager openMenu = new MenuManager(Messages.ROSActionBarAdvisor_OpenMenu, null);
        	fileMenu.add(openMenu);
        		openMenu.add(getPkgsAction);
        		openMenu.add(delPkgAction);
        	fileMenu.add(new Separator());
        	fileMenu.add( openPreferences );
        	fileMenu.add(new Separator());
        	fileMenu.add(quitAction);
        // Help
        MenuManager helpMenu = new MenuManager(Messages.ROSActionBarAdvisor_HelpMenu, "help"); //$NON-NLS-1$
        menuBar.add(helpMenu);
        helpMenu.add(helpContentsAction);
        helpMenu.add(dynamicHelpAction);
        helpMenu.add(searchHelpAction);
        helpMenu.add(new Separator());
        helpMenu.add(aboutAction);
    }

}
