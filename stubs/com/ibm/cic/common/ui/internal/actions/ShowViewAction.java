/* Replacement of the outside library's class, written for this project from its callers: an action that opens a perspective and shows a view in it. */
package com.ibm.cic.common.ui.internal.actions;

import com.ibm.cic.common.ui.internal.CicCommonUiPlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.views.IViewDescriptor;

public class ShowViewAction extends Action {
	private final IWorkbenchWindow fWindow;
	private final String fPerspectiveId;
	private final String fViewId;

	/** Text and image come from the view's registration; the id is the view id. */
	public ShowViewAction(IWorkbenchWindow window, String perspectiveId, String viewId) {
		fWindow = window;
		fPerspectiveId = perspectiveId;
		fViewId = viewId;
		setId(viewId);
		IViewDescriptor desc = PlatformUI.getWorkbench().getViewRegistry().find(viewId);
		if (desc != null) {
			setText(desc.getLabel());
			setImageDescriptor(desc.getImageDescriptor());
		} else {
			setText(viewId);
		}
	}

	public void run() {
		showPerspectiveAndView(fWindow, fPerspectiveId, fViewId);
	}

	/** Opens (or switches to) the perspective in the window, then shows and activates the view. */
	public static IWorkbenchPage showPerspectiveAndView(IWorkbenchWindow window, String perspectiveId, String viewId) {
		try {
			IWorkbenchPage page = window.getWorkbench().showPerspective(perspectiveId, window);
			if (page != null && viewId != null) {
				page.showView(viewId);
			}
			return page;
		} catch (PartInitException e) {
			CicCommonUiPlugin.logException(e, true);
		} catch (WorkbenchException e) {
			CicCommonUiPlugin.logException(e, true);
		}
		return null;
	}
}
