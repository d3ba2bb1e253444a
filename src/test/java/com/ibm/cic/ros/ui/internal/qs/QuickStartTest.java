/*
 * Drives the running workbench through one UI test that checks the start-up state and then the two
 * entries of File > Open. Each step that reads or changes the workbench runs inside a UI.sync
 * call. After each action, UI.settle(300) is called before the result is checked. fileOpenActions
 * reads the actions from the window's menu bar, and collectTexts walks the shell's control tree to
 * gather every visible text. The test ends by switching back to the quick-start perspective, so
 * the workbench is left where it started.
 */
package com.ibm.cic.ros.ui.internal.qs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.junit.Test;

import com.ibm.cic.author.ros.ui.IROSAuthorUIConstants;
import com.ibm.cic.author.ros.ui.Messages;
import com.ibm.cic.author.ros.ui.testrunner.UI;
import com.ibm.cic.ros.ui.internal.copy.CopyView;
import com.ibm.cic.ros.ui.internal.delete.DeleteView;

/** The start: the window opens on the quick-start perspective, and File > Open opens the copy and delete views. */
public class QuickStartTest {

	@Test
	public void windowOpensOnQuickStartAndFileOpenShowsCopyAndDelete() throws Exception {
		// The window, perspective, title, quick-start view, visible labels and product property
		// are all checked in a single UI.sync call.
		UI.sync(() -> {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			assertNotNull("workbench window", window);
			IWorkbenchPage page = window.getActivePage();
			// The perspective is compared by id, so any other perspective fails here even if it
			// shows the same views.
			assertEquals(IROSAuthorUIConstants.QUICKSTART_PERSPECTIVE, page.getPerspective().getId());
			assertEquals(Messages.ROSWorkbenchWindowAdvisor_WindowTitle, window.getShell().getText());

			IViewPart qs = page.findView(IROSAuthorUIConstants.QUICKSTART_VIEW);
			// instanceof is also false on null, so a missing view and a view of another class both
			// fail, and the message prints the value found.
			assertTrue("quick-start view shown: " + qs, qs instanceof QSView);
			List<String> texts = new ArrayList<String>();
			// Texts are gathered from the whole shell, not only the quick-start view, so a
			// matching label anywhere in the window satisfies the next two asserts.
			collectTexts(window.getShell(), texts);
			// The label must equal a control's whole text after collectTexts removed its '&'
			// characters; a partial match does not count.
			assertTrue("copy entry in " + texts, texts.contains(Messages.QSView_copyWizLabel));
			assertTrue("delete entry in " + texts, texts.contains(Messages.QSView_deleteWizLabel));
			// the next start opens here again, whatever the last one showed
			IExtension product = Platform.getExtensionRegistry().getExtension("org.eclipse.core.runtime.products", //$NON-NLS-1$
					"com.ibm.cic.author.ros.ui.product"); //$NON-NLS-1$
			// Each property of the product's first configuration element becomes a name=value
			// string, e.g. name clearPersistedState with value true gives
			// clearPersistedState=true.
			List<String> props = new ArrayList<String>();
			// getExtension gives null when the product id is not registered, which would end the
			// test with a NullPointerException rather than an assertion message.
			for (IConfigurationElement p : product.getConfigurationElements()[0].getChildren("property")) //$NON-NLS-1$
				props.add(p.getAttribute("name") + "=" + p.getAttribute("value")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// The message is the whole list, so a failure shows which properties the product does
			// declare.
			assertTrue(props.toString(), props.contains("clearPersistedState=true")); //$NON-NLS-1$
		});

		// The actions are fetched inside one sync call and returned out of it, then each is run in
		// its own later call.
		IAction[] open = UI.sync(() -> fileOpenActions());
		// Exactly two action entries are expected; the indexes below take the first as copy and
		// the second as delete, so they depend on the menu order.
		assertEquals(2, open.length);

		UI.sync(() -> open[0].run());
		UI.settle(300);
		UI.sync(() -> {
			// The page is looked up again rather than reused from the first block, because the
			// action may have switched the perspective.
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			assertEquals(IROSAuthorUIConstants.COPY_PERSPECTIVE, page.getPerspective().getId());
			IViewPart view = page.findView(IROSAuthorUIConstants.COPY_VIEW_ID);
			// Being found is not enough: isPartVisible also requires the copy view to be showing
			// in the page.
			assertTrue("copy view shown: " + view, view instanceof CopyView && page.isPartVisible(view));
		});

		UI.sync(() -> open[1].run());
		UI.settle(300);
		UI.sync(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			assertEquals(IROSAuthorUIConstants.DELETE_PERSPECTIVE, page.getPerspective().getId());
			IViewPart view = page.findView(IROSAuthorUIConstants.DELETE_VIEW_ID);
			// Same check as for copy, on the delete view after the second action.
			assertTrue("delete view shown: " + view, view instanceof DeleteView && page.isPartVisible(view));
			// back to the start
			page.setPerspective(PlatformUI.getWorkbench().getPerspectiveRegistry()
					.findPerspectiveWithId(IROSAuthorUIConstants.QUICKSTART_PERSPECTIVE));
		});
	}

	/** The actions of File > Open, as ROSActionBarAdvisor put them in the menu bar. */
	private static IAction[] fileOpenActions() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// The cast to the internal WorkbenchWindow is needed because getMenuBarManager is not on
		// IWorkbenchWindow; "file" is the id of the menu looked up.
		IMenuManager file = ((WorkbenchWindow) window).getMenuBarManager().findMenuUsingPath("file"); //$NON-NLS-1$
		assertNotNull("File menu", file);
		for (IContributionItem item : file.getItems()) {
			// The Open submenu is found by its displayed text, and the first match is used; if
			// none matches, the AssertionError below ends the test.
			if (item instanceof MenuManager && Messages.ROSActionBarAdvisor_OpenMenu.equals(((MenuManager) item).getMenuText())) {
				List<IAction> actions = new ArrayList<IAction>();
				for (IContributionItem sub : ((MenuManager) item).getItems()) {
					// Only action items are kept; separators and other contribution items are
					// skipped and do not count toward the two expected entries.
					if (sub instanceof ActionContributionItem)
						actions.add(((ActionContributionItem) sub).getAction());
				}
				return actions.toArray(new IAction[actions.size()]);
			}
		}
		throw new AssertionError("no Open submenu in File");
	}

	/** getText() of every control under c (labels, links, buttons, form hyperlinks). */
	private static void collectTexts(Control c, List<String> out) {
		// getText is found by reflection because Control declares no common getText; controls
		// without a public no-argument getText throw, and the empty catch skips them.
		try {
			Object t = c.getClass().getMethod("getText").invoke(c); //$NON-NLS-1$
			// Non-String and empty results are dropped; every '&' is removed so mnemonic markers
			// do not spoil matches, e.g. "&Copy" becomes "Copy".
			if (t instanceof String && ((String) t).length() > 0)
				out.add(((String) t).replace("&", "")); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception e) {
			// no text
		}
		// The control's own text is added before its children's, and recursion goes depth first,
		// so the list is in tree order.
		if (c instanceof Composite) {
			for (Control child : ((Composite) c).getChildren())
				collectTexts(child, out);
		}
	}
}
