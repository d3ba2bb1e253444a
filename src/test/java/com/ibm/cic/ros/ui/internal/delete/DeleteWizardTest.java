/*
 * Tests deleting packages from folder repositories that each test builds under a temp folder, both
 * through the delete view's wizard and by calling repository and garbage collection code directly.
 * Each offering file names its own jar and a shared.jar, so deleting one offering must remove only
 * the jar that nothing else names. Wizard tests open the view through the File menu, add
 * repositories through the Open Repository dialog, tick a version, press Next and Finish, and then
 * read the completion page and the files on disk. Modal dialogs are opened through asyncExec and
 * then found by polling with UI.settle. tearDown closes dialogs, closes only sources under the
 * temp folder, returns to the quickstart perspective and deletes the folder.
 */
package com.ibm.cic.ros.ui.internal.delete;

import static com.ibm.cic.author.ros.ui.testrunner.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ibm.cic.author.core.internal.operations.GarbageCollectArtifactsOperation;
import com.ibm.cic.author.ros.ui.IROSAuthorUIConstants;
import com.ibm.cic.author.ros.ui.Messages;
import com.ibm.cic.author.ros.ui.PUImages;
import com.ibm.cic.author.ros.ui.ROSAuthorUI;
import com.ibm.cic.author.ros.ui.testrunner.UI;
import com.ibm.cic.common.core.internal.repository.FolderRepository;
import com.ibm.cic.common.core.internal.repository.RepositoryList;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.RepositoryGroup;
import com.ibm.cic.common.core.repository.RepositoryUtils;
import com.ibm.cic.ros.ui.internal.parts.CompletionPage;
import com.ibm.cic.ros.ui.model.AppController;
import com.ibm.cic.ros.ui.model.IContentSource;
import com.ibm.cic.ros.ui.model.IContentVersion;

/** Delete packages: the wizard in the delete view, its job on disk, garbage collection and a failed delete. */
public class DeleteWizardTest {
	private File tmp;

	@Before
	public void setUp() throws Exception {
		tmp = Files.createTempDirectory("deltest").toFile();
	}

	@After
	public void tearDown() throws Exception {
		UI.sync(() -> {
			for (Shell s : Display.getCurrent().getShells())
				if (s.getParent() != null && !s.isDisposed())
					s.close();
			// Only sources opened from this test's folder are closed; others in the shared content
			// model stay open.
			for (IContentSource s : ROSAuthorUI.getDefault().getContentModel().getSources())
				if (s.getRepository() != null && s.getRepository().getLocationStr().startsWith(tmp.getPath()))
					AppController.getInstance().closeContentSource(s, false);
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			// A wizard left open on failure keeps its perspective; it is closed without saving and
			// quickstart is set back.
			if (!IROSAuthorUIConstants.QUICKSTART_PERSPECTIVE.equals(page.getPerspective().getId())) {
				page.closePerspective(page.getPerspective(), false, false);
				page.setPerspective(PlatformUI.getWorkbench().getPerspectiveRegistry()
						.findPerspectiveWithId(IROSAuthorUIConstants.QUICKSTART_PERSPECTIVE));
			}
		});
		UI.settle(200);
		RepositoryGroup.deleteTree(tmp);
	}

	@Test
	public void deletesOneOfferingAndItsOwnArtifactThroughTheWizard() throws Exception {
		File w = writableWithTwoOfferings("w");
		// A read-only repository opened alongside must not be listed for deletion.
		File r = repo("r", "Read-only repository", true);
		offering(r, "com.example.other", "artifacts/other.jar");

		DeleteView view = openDeleteView();
		openRepository(view, w);
		openRepository(view, r);
		UI.sync(() -> {
			List<String> shown = new ArrayList<String>();
			for (TreeItem i : tree(view).getItems())
				shown.add(((IContentSource) i.getData()).getRepository().getLocationStr());
			assertEquals("only the writable repository is offered", List.of(w.getPath()), shown);
			check(view, "com.example.editor");
			press(view, com.ibm.cic.common.ui.internal.Messages.Wizard_next);
			assertTrue(view.getCurrentPage() instanceof DeleteSummaryPage);
			// The summary page must name the checked offering by its display name.
			assertTrue("summary lists the editor", texts(view.getCurrentPage().getControl()).contains("Example Editor"));
			press(view, Messages.DeleteWizard_finishLabel);
		});
		assertCompletion(view, Messages.CompletionPage_opSuccess, PUImages.OBJ_OK16);

		// A new FolderRepository reads the folder again, so the ids reflect what the delete left
		// on disk.
		IRepository reopened = new FolderRepository(RepositoryUtils.createRepInfoForExistingRepository(null, w.getPath()));
		assertEquals(List.of("com.example.viewer"), ids(reopened));
		assertFalse(new File(w, "artifacts/editor.jar").exists());
		// shared.jar stays because the viewer offering still names it.
		assertTrue(new File(w, "artifacts/shared.jar").exists());
		assertTrue(new File(w, "artifacts/viewer.jar").exists());

		// Done ends the wizard and must switch back to quickstart.
		UI.sync(() -> press(view, com.ibm.cic.common.ui.internal.Messages.Wizard_done));
		UI.settle(300);
		UI.sync(() -> assertEquals(IROSAuthorUIConstants.QUICKSTART_PERSPECTIVE,
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getPerspective().getId()));
	}

	/** A version whose offering file went away after it was selected is reported failed, not deleted. */
	@Test
	public void failedDeleteShowsAsFailed() throws Exception {
		File w = writableWithTwoOfferings("w");
		DeleteView view = openDeleteView();
		openRepository(view, w);
		UI.sync(() -> {
			check(view, "com.example.editor");
			press(view, com.ibm.cic.common.ui.internal.Messages.Wizard_next);
			// The offering file is removed after Next, so Finish finds nothing to delete and the
			// completion page shows failure.
			assertTrue(new File(w, "offerings/editor.xml").delete());
			press(view, Messages.DeleteWizard_finishLabel);
		});
		assertCompletion(view, Messages.CompletionPage_opFailed, PUImages.OBJ_FAIL16);
		// The failure must leave the other offering untouched.
		assertTrue(new File(w, "offerings/viewer.xml").exists());
	}

	/** Garbage collection deletes the files under artifacts/ that no offering left names, and keeps the rest. */
	@Test
	public void garbageCollectionKeepsWhatIsStillUsed() throws Exception {
		File w = writableWithTwoOfferings("w");
		// stray.jar is under artifacts/ but named by no offering, while notes.txt sits outside
		// artifacts/.
		write(new File(w, "artifacts/old/stray.jar"), "x");
		write(new File(w, "notes.txt"), "x");
		File broken = writableWithTwoOfferings("broken");
		// A truncated XML file makes this repository's offerings unreadable.
		write(new File(broken, "offerings/bad.xml"), "<offering");
		write(new File(broken, "artifacts/stray.jar"), "x");

		RepositoryList repos = new RepositoryList();
		IRepository repo = new FolderRepository(RepositoryUtils.createRepInfoForExistingRepository(null, w.getPath()));
		IRepository bad = new FolderRepository(RepositoryUtils.createRepInfoForExistingRepository(null, broken.getPath()));
		// The editor offering is deleted from both repositories first, so its jar is no longer
		// named before garbage collection runs.
		for (IRepository x : new IRepository[] { repo, bad }) {
			for (Object o : x.getAllContentElements(null))
				if (((IOfferingOrFix) o).getIdentity().getId().equals("com.example.editor"))
					assertTrue(x.deleteContent((IOfferingOrFix) o).isOK());
			repos.add(x);
		}
		GarbageCollectArtifactsOperation gc = new GarbageCollectArtifactsOperation(repos, repos);
		// The assertion on offerings/index.txt below checks that file as left by this run with the
		// digest update on.
		gc.setUpdateMetadataRepositoryDigest(true);
		gc.execute(null);

		assertFalse(new File(w, "artifacts/editor.jar").exists());
		// The whole old/ folder is gone, not just its jar.
		assertFalse(new File(w, "artifacts/old").exists());
		assertTrue(new File(w, "artifacts/shared.jar").exists());
		assertTrue(new File(w, "artifacts/viewer.jar").exists());
		assertTrue(new File(w, "notes.txt").exists());
		assertEquals("viewer.xml\n", read(new File(w, "offerings/index.txt")));
		// an offering file that cannot be read may name any file: nothing is deleted there
		assertTrue(new File(broken, "artifacts/editor.jar").exists());
		assertTrue(new File(broken, "artifacts/stray.jar").exists());
	}

	// ---- helpers

	private File writableWithTwoOfferings(String name) throws Exception {
		File w = repo(name, "Writable repository", false);
		offering(w, "com.example.editor", "artifacts/editor.jar");
		offering(w, "com.example.viewer", "artifacts/viewer.jar");
		return w;
	}

	/**
	 * Writes only repository.config; readOnly becomes "true" or "false" from the flag.
	 */
	private File repo(String name, String label, boolean readOnly) throws Exception {
		File d = new File(tmp, name);
		write(new File(d, "repository.config"), "name=" + label + "\nreadOnly=" + readOnly + "\n");
		return d;
	}

	/** An offering with its own artifact and the shared one; the file is named after the id's last part. */
	private static void offering(File repo, String id, String own) throws Exception {
		// The name comes from the id's last dot-separated part: "com.example.editor" gives
		// "editor", "Editor", display name "Example Editor" and file offerings/editor.xml.
		String n = id.substring(id.lastIndexOf('.') + 1);
		String uName = n.substring(0, 1).toUpperCase() + n.substring(1);
		write(new File(repo, "offerings/" + n + ".xml"), "<offering id=\"" + id + "\" version=\"1.0.0\" name=\"Example " + uName + "\">"
				+ "<unit id=\"" + id + ".core\"><artifact path=\"" + own + "\"/></unit>"
				+ "<unit id=\"com.example.runtime\"><artifact path=\"artifacts/shared.jar\"/></unit></offering>");
		// The own artifact holds the id as its content; shared.jar is rewritten on each call with
		// the same content.
		write(new File(repo, own), id);
		write(new File(repo, "artifacts/shared.jar"), "shared");
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static List<String> ids(IRepository r) {
		List<String> l = new ArrayList<String>();
		for (Object o : r.getAllContentElements(null))
			l.add(((IOfferingOrFix) o).getIdentity().getId());
		return l;
	}

	/** File > Open > Delete, as the menu bar offers it. */
	private static DeleteView openDeleteView() throws Exception {
		UI.sync(() -> {
			// Runs the action of the second item in the Open submenu of the File menu, found by
			// its menu text.
			MenuManager file = (MenuManager) ((WorkbenchWindow) PlatformUI.getWorkbench().getActiveWorkbenchWindow()).getMenuBarManager().findMenuUsingPath("file"); //$NON-NLS-1$
			for (IContributionItem item : file.getItems())
				if (item instanceof MenuManager && Messages.ROSActionBarAdvisor_OpenMenu.equals(((MenuManager) item).getMenuText()))
					((ActionContributionItem) ((MenuManager) item).getItems()[1]).getAction().run();
		});
		// The view opens after the action returns, hence the wait before looking it up.
		UI.settle(500);
		DeleteView view = UI.sync(() -> (DeleteView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.findView(IROSAuthorUIConstants.DELETE_VIEW_ID));
		assertNotNull("delete view", view);
		return view;
	}

	/** The Open button, then the location typed into the Open Repository dialog and OK. */
	private static void openRepository(DeleteView view, File repo) throws Exception {
		Display d = PlatformUI.getWorkbench().getDisplay();
		// The Open button brings up a modal dialog, so it is pressed through asyncExec and the
		// dialog is then polled for.
		d.asyncExec(() -> press(view, Messages.ContentSelectionBlock_OpenRepoButtonLabel));
		Shell dlg = null;
		// Polls up to 200 times, 50 ms apart, for a visible shell with the dialog's title.
		for (int i = 0; i < 200 && dlg == null; i++) {
			UI.settle(50);
			dlg = UI.sync(() -> {
				for (Shell s : Display.getCurrent().getShells())
					if (!s.isDisposed() && s.isVisible() && Messages.AddRepositoryDialog_dlgTitle.equals(s.getText()))
						return s;
				return null;
			});
		}
		assertNotNull("Open Repository dialog", dlg);
		Shell shell = dlg;
		UI.sync(() -> {
			((Text) find(shell, c -> c instanceof Text && (c.getStyle() & SWT.READ_ONLY) == 0)).setText(repo.getPath());
			click((Button) find(shell, c -> c instanceof Button && shell.getDefaultButton() == c));
		});
		// The dialog disposes once the repository is accepted; the test fails if it is still open
		// after about 10 s.
		for (int i = 0; i < 200 && !UI.sync(() -> shell.isDisposed()); i++)
			UI.settle(50);
		assertTrue("dialog closed", UI.sync(() -> shell.isDisposed()));
		UI.settle(300);
	}

	/** Ticks the check box of the version of the given offering, as a mouse click does. */
	private static void check(DeleteView view, String offeringId) {
		Tree t = tree(view);
		// Versions sit two levels below each source item; each level is expanded first so its
		// children exist.
		for (TreeItem src : t.getItems()) {
			expand(t, src);
			for (TreeItem item : src.getItems()) {
				expand(t, item);
				for (TreeItem v : item.getItems()) {
					if (v.getData() instanceof IContentVersion
							&& ((IContentVersion) v.getData()).getOffering().getIdentity().getId().equals(offeringId)) {
						// setChecked fires no event, so a Selection event with detail CHECK is
						// sent, as a real check box click sends.
						v.setChecked(true);
						Event e = new Event();
						e.item = v;
						e.detail = SWT.CHECK;
						t.notifyListeners(SWT.Selection, e);
						return;
					}
				}
			}
		}
		// Reached only when no source holds a version of that offering.
		throw new AssertionError("no version of " + offeringId);
	}

	private static void expand(Tree t, TreeItem i) {
		Event e = new Event();
		e.item = i;
		// setExpanded fires no Expand event, so it is sent first for listeners that fill in child
		// items.
		t.notifyListeners(SWT.Expand, e);
		i.setExpanded(true);
	}

	private static Tree tree(DeleteView view) {
		// Valid only while the selection page is current, since the cast fails on any other page.
		DeleteContentSelectionPage p = (DeleteContentSelectionPage) view.getCurrentPage();
		return (Tree) find(p.fSelectBlock, c -> c instanceof Tree);
	}

	/** Waits for the completion page, then checks its message and the result icon of the deleted version. */
	private static void assertCompletion(DeleteView view, String message, String icon) throws Exception {
		// Finishing runs the delete away from the test, so the page switch is polled for, up to
		// about 10 s.
		for (int i = 0; i < 200 && !UI.sync(() -> view.getCurrentPage() instanceof CompletionPage); i++)
			UI.settle(50);
		UI.sync(() -> {
			assertTrue("completion page", view.getCurrentPage() instanceof CompletionPage);
			Control page = view.getCurrentPage().getControl();
			// The completion message is bound with the delete operation's name before matching a
			// label.
			assertTrue(texts(page).contains(Messages.bind(message, Messages.DeleteWizard_summaryOpName)));
			TreeItem src = ((Tree) find(page, c -> c instanceof Tree)).getItem(0);
			// The first child of the first result row carries the icon for the deleted version's
			// outcome.
			assertEquals(PUImages.getInstance().getImage(icon), src.getItem(0).getImage());
		});
	}

	private static void press(DeleteView view, String text) {
		// Climbs two levels from the page control to also search the wizard's button bar.
		Control root = view.getCurrentPage().getControl().getParent().getParent();
		Button b = (Button) find(root, c -> c instanceof Button && text.equals(((Button) c).getText()));
		assertNotNull("button " + text, b);
		// A disabled button fails the test here instead of its listeners being fired.
		assertTrue("enabled: " + text, b.isEnabled());
		click(b);
	}

	private static void click(Button b) {
		b.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Depth-first search that returns the first control passing p, or null when none does.
	 */
	private static Control find(Control c, Predicate<Control> p) {
		if (p.test(c))
			return c;
		if (c instanceof Composite)
			for (Control k : ((Composite) c).getChildren()) {
				Control f = find(k, p);
				if (f != null)
					return f;
			}
		return null;
	}

	/**
	 * Collects label texts and the first two levels of tree item texts from the whole control
	 * tree.
	 */
	private static List<String> texts(Control c) {
		List<String> l = new ArrayList<String>();
		if (c instanceof Label)
			l.add(((Label) c).getText());
		if (c instanceof Tree)
			for (TreeItem i : ((Tree) c).getItems()) {
				l.add(i.getText());
				for (TreeItem k : i.getItems())
					l.add(k.getText());
			}
		if (c instanceof Composite)
			for (Control k : ((Composite) c).getChildren())
				l.addAll(texts(k));
		return l;
	}
}
