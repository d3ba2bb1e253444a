/*
 * Drives the copy wizard's Passport Advantage (PPA) connect flow against a fake index that setUp
 * builds in a temp folder, with the system property PROP pointing at it. The root holds the index
 * config and a sites.properties listing two sites, and each site folder holds one offering and its
 * jar. Tests open the copy view, press Next to reach SourceSelectionPage, press buttons through
 * asyncExec because they open modal dialogs, and then poll for the dialog shell with waitFor.
 * tearDown undoes shared state in order: it closes dialogs, then the PPA source and index, resets
 * the two PPA preferences, cancels the wizard and restores PROP.
 */
package com.ibm.cic.ros.ui.internal.copy;

import static com.ibm.cic.author.ros.ui.testrunner.TestSupport.delete;
import static com.ibm.cic.ros.ui.internal.model.RepositoriesTest.expand;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ibm.cic.author.ros.ui.IROSAuthorUIConstants;
import com.ibm.cic.author.ros.ui.Messages;
import com.ibm.cic.author.ros.ui.ROSAuthorUI;
import com.ibm.cic.author.ros.ui.testrunner.UI;
import com.ibm.cic.common.core.pa.internal.model.SiteRepository;
import com.ibm.cic.common.core.preferences.ICicPreferenceConstants;
import com.ibm.cic.common.ui.internal.actions.ShowViewAction;
import com.ibm.cic.ros.ui.internal.dialogs.PPAConnectDialog;
import com.ibm.cic.ros.ui.internal.model.PPAContentSource;
import com.ibm.cic.ros.ui.model.AppController;
import com.ibm.cic.ros.ui.model.IContentItem;
import com.ibm.cic.ros.ui.model.IContentModel;
import com.ibm.cic.ros.ui.model.IContentSource;

/** Connect to a PPA site from the copy wizard's selection page, see its packages, close it again. */
public class PPATest {
	/**
	 * Read by the code under test to find the PPA index folder; setUp points it at fDir and
	 * tearDown restores the prior value or clears it.
	 */
	private static final String PROP = "ros.ppa.url"; //$NON-NLS-1$
	private File fDir;
	private String fOldProp;
	/**
	 * Set by openSelectionPage; when it stays null, tearDown skips pressing Cancel.
	 */
	private CopyView fView;

	@Before
	public void setUp() throws Exception {
		fDir = Files.createTempDirectory("ppa").toFile(); //$NON-NLS-1$
		fOldProp = System.getProperty(PROP);
		System.setProperty(PROP, fDir.getPath());
		// The index config sits at the root of fDir, while site(n, ...) puts each site's
		// repository under siten/.
		write("repository.config", "name=PPA index\nreadOnly=true\n"); //$NON-NLS-1$ //$NON-NLS-2$
		// Site 2 is listed first, yet the connect test expects "Example Corp. (1)" in row 0, so it
		// pins a row order that differs from file order.
		write("sites.properties", "2=Acme Inc.\n1=Example Corp.\n"); //$NON-NLS-1$ //$NON-NLS-2$
		site(1, "com.example.editor", "Example Editor"); //$NON-NLS-1$ //$NON-NLS-2$
		site(2, "com.acme.tool", "Acme Tool"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@After
	public void tearDown() throws Exception {
		UI.sync(() -> {
			for (Shell s : Display.getCurrent().getShells())
				if (s != PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell() && s.getParent() != null)
					s.close();
			IContentModel model = ROSAuthorUI.getDefault().getContentModel();
			// getPPASource is only called with a non-null model.
			IContentSource ppa = model == null ? null : AppController.getInstance().getPPASource(model);
			if (ppa != null)
				AppController.getInstance().closeContentSource(ppa, false);
			AppController.getInstance().closePPAIndex();
			Preferences prefs = ROSAuthorUI.getDefault().getPluginPreferences();
			prefs.setToDefault(ICicPreferenceConstants.PASSPORT_ADVANTAGE_ENABLED.key());
			prefs.setToDefault(ICicPreferenceConstants.PASSPORT_ADVANTAGE_SITE_ID.key());
			if (fView != null)
				press(viewButton(com.ibm.cic.common.ui.internal.Messages.Wizard_cancel));
		});
		// Gives the Cancel press time to close the view before the perspective check.
		UI.settle(300);
		// Cancelling the wizard must leave the user in the quickstart perspective.
		UI.sync(() -> assertEquals(IROSAuthorUIConstants.QUICKSTART_PERSPECTIVE, PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage().getPerspective().getId()));
		if (fOldProp == null)
			System.clearProperty(PROP);
		else
			System.setProperty(PROP, fOldProp);
		// Runs after PROP is restored so later tests never see the deleted folder.
		delete(fDir);
	}

	/** The job: PPA button, both sites listed, the second chosen, its packages shown as the PPA source, then the first, then closed. */
	@Test
	public void connectListsSitesShowsChosenSitesPackagesAndCloseDisconnects() throws Exception {
		SourceSelectionPage page = openSelectionPage();
		// Pressing the PPA button connects to the index named by PROP and then shows the site
		// dialog.
		pressLater(page, Messages.ContentSelectionBlock_OpenPPAButtonLabel);
		Shell dlg = waitForShell(Messages.PPAConnectDialog_dlgTitle);
		UI.sync(() -> {
			Table sites = find(dlg, Table.class, null);
			// Rows are "<name> (<id>)", one per entry in sites.properties.
			assertEquals(2, sites.getItemCount());
			assertEquals("Example Corp. (1)", sites.getItem(0).getText(0)); //$NON-NLS-1$
			assertEquals("Acme Inc. (2)", sites.getItem(1).getText(0)); //$NON-NLS-1$
			// Row 1 is Acme Inc., id 2, so site2 is opened below.
			chooseSite(dlg, 1);
		});
		// The source appears asynchronously after the dialog's OK, hence polling.
		TreeItem ppa = waitFor(() -> ppaItem(page));
		UI.sync(() -> {
			assertEquals(Messages.PPAContentSource_PPAFullDisplay, ppa.getText());
			assertEquals("[Acme Tool]", texts(expand(ppa))); //$NON-NLS-1$
			assertTrue(((IContentSource) ppa.getData()).getRepository().getLocationStr().endsWith("site2")); //$NON-NLS-1$
			Preferences prefs = ROSAuthorUI.getDefault().getPluginPreferences();
			// The chosen site id is stored as a string, "2" here.
			assertEquals("2", prefs.getString(ICicPreferenceConstants.PASSPORT_ADVANTAGE_SITE_ID.key())); //$NON-NLS-1$
			assertTrue(prefs.getBoolean(ICicPreferenceConstants.PASSPORT_ADVANTAGE_ENABLED.key()));
		});
		// choosing the other site while connected shows that site, and the choice stays stored
		pressLater(page, Messages.ContentSelectionBlock_OpenPPAButtonLabel);
		Shell again = waitForShell(Messages.PPAConnectDialog_dlgTitle);
		UI.sync(() -> chooseSite(again, 0));
		// Polls until the PPA item points at site1; an item still on site2 counts as not yet.
		waitFor(() -> {
			TreeItem i = ppaItem(page);
			return i != null && ((IContentSource) i.getData()).getRepository().getLocationStr().endsWith("site1") ? i : null; //$NON-NLS-1$
		});
		UI.settle(500); // the tree is refreshed after the source is reopened
		UI.sync(() -> {
			TreeItem site1 = ppaItem(page);
			assertEquals("[Example Editor]", texts(expand(site1))); //$NON-NLS-1$
			Preferences prefs = ROSAuthorUI.getDefault().getPluginPreferences();
			assertEquals("1", prefs.getString(ICicPreferenceConstants.PASSPORT_ADVANTAGE_SITE_ID.key())); //$NON-NLS-1$
			assertTrue(prefs.getBoolean(ICicPreferenceConstants.PASSPORT_ADVANTAGE_ENABLED.key()));
			// select the source: Close becomes enabled
			Tree tree = site1.getParent();
			// setSelection fires no event, so the Selection event is sent by hand for the page to
			// update the Close button.
			tree.setSelection(site1);
			Event sel = new Event();
			sel.item = site1;
			tree.notifyListeners(SWT.Selection, sel);
			assertTrue(find(page.getControl(), Button.class, Messages.ContentSelectionBlock_CloseRepoButtonLabel).isEnabled());
		});
		pressLater(page, Messages.ContentSelectionBlock_CloseRepoButtonLabel);
		// Close first asks for confirmation in a dialog.
		Shell close = waitForShell(Messages.CloseRepositoriesDialog_dlgTitle);
		UI.sync(() -> press(okButton(close)));
		// waitFor treats null as "not yet", so a present item maps to null and its absence to
		// TRUE.
		waitFor(() -> ppaItem(page) == null ? Boolean.TRUE : null);
		UI.sync(() -> {
			assertNull(AppController.getInstance().getPPASource(ROSAuthorUI.getDefault().getContentModel()));
			Preferences prefs = ROSAuthorUI.getDefault().getPluginPreferences();
			// After closing, the site id is empty and PPA is disabled.
			assertEquals("", prefs.getString(ICicPreferenceConstants.PASSPORT_ADVANTAGE_SITE_ID.key())); //$NON-NLS-1$
			assertFalse(prefs.getBoolean(ICicPreferenceConstants.PASSPORT_ADVANTAGE_ENABLED.key()));
		});
	}

	/** The dialog stores the chosen site and PPAContentSource opens that site. */
	@Test
	public void storedSiteChoiceIsOpened() throws Exception {
		// Connects without the wizard, so the index is ready before the dialog is built on it.
		assertTrue(AppController.getInstance().connectToPPAIndexSynch().isOK());
		SiteRepository index = (SiteRepository) AppController.getInstance().getPPAIndex().getAdapter(SiteRepository.class);
		// open() blocks until the dialog closes, so it is queued with asyncExec and the test
		// thread goes on to find its shell.
		UI.sync(() -> Display.getCurrent().asyncExec(() -> new PPAConnectDialog(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), index).open()));
		Shell shell = waitForShell(Messages.PPAConnectDialog_dlgTitle);
		UI.sync(() -> chooseSite(shell, 0));
		// Lets the dialog finish storing the choice before the preference is read.
		UI.settle(100);
		assertEquals("1", ROSAuthorUI.getDefault().getPluginPreferences().getString( //$NON-NLS-1$
				ICicPreferenceConstants.PASSPORT_ADVANTAGE_SITE_ID.key()));
		// A fresh source reads the stored site id on open, so opening it checks that the dialog's
		// stored choice decides the site.
		PPAContentSource src = new PPAContentSource();
		try {
			assertTrue(src.open(new NullProgressMonitor()).isOK());
			assertTrue(src.getRepository().getLocationStr().endsWith("site1")); //$NON-NLS-1$
			assertEquals("[Example Editor]", texts(src.getContentItems())); //$NON-NLS-1$
		} finally {
			// Closed even if an assertion fails, so the next test starts without this source.
			UI.sync(() -> AppController.getInstance().closeContentSource(src, false));
		}
	}

	/** With the setting pointing at nothing, connecting reports the failure and opens no site dialog. */
	@Test
	public void connectToMissingIndexReportsFailure() throws Exception {
		// Points at a folder that does not exist; setUp's files stay untouched for the second
		// half.
		System.setProperty(PROP, new File(fDir, "missing").getPath()); //$NON-NLS-1$
		SourceSelectionPage page = openSelectionPage();
		pressLater(page, Messages.ContentSelectionBlock_OpenPPAButtonLabel);
		Shell err = waitForShell(Messages.SourceSelectionPage_ppaFailedDlgTitle);
		UI.sync(() -> {
			assertNull(AppController.getInstance().getPPAIndex());
			press(okButton(err));
		});
		UI.settle(300);
		UI.sync(() -> {
			for (Shell s : Display.getCurrent().getShells())
				assertFalse("no site dialog", s.isVisible() && s.getParent() != null); //$NON-NLS-1$
			assertNull(ppaItem(page));
		});
		// an index without sites: the dialog says so and offers nothing to connect to
		System.setProperty(PROP, fDir.getPath());
		new File(fDir, "sites.properties").delete(); //$NON-NLS-1$
		pressLater(page, Messages.ContentSelectionBlock_OpenPPAButtonLabel);
		Shell dlg = waitForShell(Messages.PPAConnectDialog_dlgTitle);
		UI.sync(() -> {
			assertEquals(0, find(dlg, Table.class, null).getItemCount());
			// find fails the test when no control shows the no-sites message, so the call alone is
			// the check.
			find(dlg, Control.class, Messages.PPAConnectDialog_errNoSites0);
			assertFalse(find(dlg, Button.class, Messages.PPAConnectDialog_connectLabel).isEnabled());
			dlg.close();
		});
	}

	// --- helpers

	private SourceSelectionPage openSelectionPage() throws Exception {
		// The returned view is kept in fView so tearDown can cancel the wizard.
		fView = UI.sync(() -> {
			IWorkbenchPage p = ShowViewAction.showPerspectiveAndView(PlatformUI.getWorkbench().getActiveWorkbenchWindow(),
					IROSAuthorUIConstants.COPY_PERSPECTIVE, IROSAuthorUIConstants.COPY_VIEW_ID);
			return (CopyView) p.findView(IROSAuthorUIConstants.COPY_VIEW_ID);
		});
		// The first wizard page is left with Next, which leads to the selection page.
		UI.sync(() -> press(viewButton(com.ibm.cic.common.ui.internal.Messages.Wizard_next)));
		UI.settle(500);
		IWizardPage page = UI.sync(() -> fView.getCurrentPage());
		assertTrue("selection page shown: " + page, page instanceof SourceSelectionPage); //$NON-NLS-1$
		return (SourceSelectionPage) page;
	}

	/** A button of the wizard view's button bar. UI thread. */
	private Button viewButton(String label) {
		// Climbs two levels from the page control so the search also covers the view's button bar.
		return find(fView.getCurrentPage().getControl().getParent().getParent(), Button.class, label);
	}

	private void write(String path, String text) throws Exception {
		File f = new File(fDir, path);
		// Creates parent folders so nested paths such as site1/offerings/... can be written
		// directly.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8")); //$NON-NLS-1$
	}

	/**
	 * Builds a site folder siten/ with a config, one jar and one offering naming that jar; site(2,
	 * "com.acme.tool", "Acme Tool") writes site2/artifacts/com.acme.tool.jar and
	 * site2/offerings/com.acme.tool_1.0.0.xml.
	 */
	private void site(int n, String id, String name) throws Exception {
		String s = "site" + n + "/"; //$NON-NLS-1$ //$NON-NLS-2$
		write(s + "repository.config", "name=Site " + n + "\nreadOnly=true\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		write(s + "artifacts/" + id + ".jar", "jar of " + name); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		write(s + "offerings/" + id + "_1.0.0.xml", "<offering id=\"" + id + "\" version=\"1.0.0\" name=\"" + name //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ "\"><unit id=\"" + id + ".core\"><artifact path=\"artifacts/" + id + ".jar\"/></unit></offering>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** The tree item of the PPA source in the page's tree, or null. UI thread. */
	private static TreeItem ppaItem(SourceSelectionPage page) {
		// Looks only at top-level items and returns the first whose data is a PPAContentSource.
		for (TreeItem i : find(page.getControl(), Tree.class, null).getItems())
			if (i.getData() instanceof PPAContentSource)
				return i;
		return null;
	}

	/**
	 * Joins display texts in List.toString form, e.g. one item "Acme Tool" gives "[Acme Tool]";
	 * accepts tree items or content items.
	 */
	private static String texts(Object[] items) {
		List<String> out = new ArrayList<String>();
		for (Object o : items)
			out.add(o instanceof TreeItem ? ((TreeItem) o).getText() : ((IContentItem) o).getDisplayString());
		return out.toString();
	}

	/** Presses the page's button later on the UI thread, since it may open a modal dialog. */
	private static void pressLater(SourceSelectionPage page, String label) throws Exception {
		// The sync call returns once the press is queued, so callers follow it with waitForShell.
		UI.sync(() -> {
			Button b = find(page.getControl(), Button.class, label);
			Display.getCurrent().asyncExec(() -> press(b));
		});
	}

	/** Selects the site row of the connect dialog and presses OK. */
	private static void chooseSite(Shell dialog, int row) {
		Table sites = find(dialog, Table.class, null);
		// setSelection fires no event, so Selection is sent for the dialog to take the chosen row
		// before OK.
		sites.setSelection(row);
		sites.notifyListeners(SWT.Selection, new Event());
		press(okButton(dialog));
	}

	private static void press(Button b) {
		// Sends only a Selection event, which fires the button's listeners without a real mouse
		// click.
		b.notifyListeners(SWT.Selection, new Event());
	}

	private static Button okButton(Shell shell) {
		List<Button> out = new ArrayList<Button>();
		collect(shell, Button.class, null, out);
		for (Button b : out)
			if (Integer.valueOf(IDialogConstants.OK_ID).equals(b.getData()))
				return b;
		// A missing OK button fails the test with the dialog title.
		throw new AssertionError("no OK button in " + shell.getText()); //$NON-NLS-1$
	}

	private static Shell waitForShell(String title) throws Exception {
		return waitFor(() -> {
			for (Shell s : Display.getCurrent().getShells())
				if (s.isVisible() && title.equals(s.getText()))
					return s;
			return null;
		});
	}

	/** Polls the condition on the UI thread for up to 10 s until it gives non-null. */
	private static <T> T waitFor(Callable<T> cond) throws Exception {
		// Each poll runs cond on the UI thread, so cond may read widgets; a null result means keep
		// waiting.
		for (int i = 0; i < 200; i++) {
			T t = UI.sync(cond);
			if (t != null)
				return t;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out"); //$NON-NLS-1$
	}

	/**
	 * Searches depth first and returns the first match in tree order; an empty result fails the
	 * test, naming type and text.
	 */
	private static <T extends Control> T find(Control root, Class<T> type, String text) {
		List<T> out = new ArrayList<T>();
		collect(root, type, text, out);
		assertFalse(type.getSimpleName() + " " + text, out.isEmpty()); //$NON-NLS-1$
		return out.get(0);
	}

	/**
	 * Reflection lets any control with a public getText be matched; without one the result is
	 * null.
	 */
	private static Object textOf(Control c) {
		try {
			return c.getClass().getMethod("getText").invoke(c); //$NON-NLS-1$
		} catch (Exception e) {
			return null;
		}
	}

	private static <T extends Control> void collect(Control c, Class<T> type, String text, List<T> out) {
		// A null text matches on type alone; otherwise the trimmed text must equal it, and a
		// control without getText compares as "null".
		if (type.isInstance(c) && (text == null || text.equals(String.valueOf(textOf(c)).trim())))
			out.add(type.cast(c));
		if (c instanceof Composite)
			for (Control k : ((Composite) c).getChildren())
				collect(k, type, text, out);
	}
}
