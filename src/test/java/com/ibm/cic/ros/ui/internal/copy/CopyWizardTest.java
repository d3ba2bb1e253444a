/*
 * Drives the copy wizard in its view the way a user does, on the UI thread through UI.sync, and
 * checks what it copies and reports. Each test builds repositories under a fresh temporary folder
 * with sourceRepo, then walks the pages in a fixed order: startAndSelect, then destination, then
 * finish. Results are read from the completion page's tree and its details dialog. The view field
 * is set only by startAndSelect, and every page helper depends on it. Buttons that open a modal
 * dialog are posted with asyncExec and the dialog is awaited with waitFor, because a click inside
 * syncExec would hold the test thread until the dialog closed.
 */
package com.ibm.cic.ros.ui.internal.copy;

import static com.ibm.cic.author.ros.ui.testrunner.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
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
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;

import com.ibm.cic.author.ros.ui.IROSAuthorUIConstants;
import com.ibm.cic.author.ros.ui.Messages;
import com.ibm.cic.author.ros.ui.PUImages;
import com.ibm.cic.author.ros.ui.ROSAuthorUI;
import com.ibm.cic.author.ros.ui.testrunner.UI;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.proxy.IOfferingReference;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.RepositoryGroup;
import com.ibm.cic.common.ui.internal.RepositoryPathResolver;
import static com.ibm.cic.common.ui.internal.Messages.*;
import com.ibm.cic.ros.ui.bundles.BundleManager;
import com.ibm.cic.ros.ui.internal.parts.CompletionPage;
import com.ibm.cic.ros.ui.model.AppController;
import com.ibm.cic.ros.ui.model.IContentSource;
import com.ibm.cic.ros.ui.model.IContentVersion;

/** The copy wizard in its view, driven through its buttons, tree and dialogs as a user does. */
public class CopyWizardTest {
	/**
	 * These ids appear in the offering XML that sourceRepo writes and in the expected content
	 * lists; AGENT is also the Bundle-SymbolicName in the agent jar's manifest, which
	 * agentInstalled looks for among the loaded bundles.
	 */
	private static final String ED = "com.example.editor", FIX = "com.example.editor.fix1", AGENT = "com.example.editor.agent";
	/**
	 * Written into the licence of both the 1.0.0 offering and its update, and looked up among the
	 * licence page's label texts.
	 */
	private static final String LICENCE = "Editor licence: use on one machine.";

	/**
	 * Fresh for each test; tearDown uses its absolute path to tell which repositories and content
	 * sources belong to the test.
	 */
	private File tmp;
	/**
	 * Null until startAndSelect finds the copy view, so page, root, button, summaryModel and
	 * results can only be used after it.
	 */
	private CopyView view;

	@Before
	public void setUp() throws Exception {
		tmp = Files.createTempDirectory("copywiz").toFile();
	}

	@After
	public void tearDown() throws Exception {
		// Cleanup runs in one UI batch. It closes the perspective if the copy view is open,
		// returns to quick start, and closes content sources located under tmp. It removes those
		// repositories from both the controller's group and the default group, and unloads agent
		// bundles such as the one the first test installs.
		UI.sync(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			if (page.findView(IROSAuthorUIConstants.COPY_VIEW_ID) != null)
				page.closePerspective(page.getPerspective(), false, false);
			page.setPerspective(PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(IROSAuthorUIConstants.QUICKSTART_PERSPECTIVE));
			for (IContentSource s : ROSAuthorUI.getDefault().getContentModel().getSources())
				if (s.getRepository() != null && under(s.getRepository()))
					AppController.getInstance().closeContentSource(s, false);
			for (RepositoryGroup g : new RepositoryGroup[] { AppController.getInstance().getGroup(), RepositoryGroup.getDefault() })
				for (IRepository r : g.getRepositories())
					if (under(r))
						g.removeRepository(r);
			BundleManager.getInstance().unloadAgentBundles();
		});
		// Lets work posted by the closing steps run before the files under tmp are deleted.
		UI.settle(200);
		RepositoryGroup.deleteTree(tmp);
	}

	/**
	 * Prefix test on absolute paths, e.g. tmp at /t/copywiz1 matches a repository at
	 * /t/copywiz1/src.
	 */
	private boolean under(IRepository r) {
		return new File(r.getLocationStr()).getAbsolutePath().startsWith(tmp.getAbsolutePath());
	}

	/** Offering 1.0.0 (licence, agent bundle), its update 1.0.1 and a fix, copied into an empty folder. */
	@Test
	public void copiesOfferingUpdateAndFixIntoNewRepository() throws Exception {
		// The source holds all three versions; the destination is an empty existing folder.
		File src = sourceRepo("src", true, true, true);
		File dest = new File(tmp, "dest");
		dest.mkdir();
		// Three checked versions: offering 1.0.0, update 1.0.1 and the fix.
		startAndSelect(src, 3);
		// Checked right after selection, so merely selecting the offering must have loaded its
		// agent.jar as a bundle.
		assertTrue("agent bundle installed from the repository", agentInstalled());

		// licences: declining keeps Next disabled, accepting enables it
		UI.sync(() -> {
			assertTrue(texts(page()).contains(LICENCE));
			assertFalse(button(Wizard_next).isEnabled());
			click(button(LicensePage_decline));
			assertFalse(button(Wizard_next).isEnabled());
			click(button(LicensePage_accept));
			click(button(Wizard_next));
		});
		// A folder that does not exist; the page must show ErrNotExist and keep Next disabled, and
		// the returned summary model is the same one reused below.
		CopyModel model = destination(new File(tmp, "missing"));
		UI.sync(() -> {
			assertEquals(Messages.ContentDestinationPage_ErrNotExist, view.getCurrentPage().getErrorMessage());
			assertFalse(button(Wizard_next).isEnabled());
		});
		// Retyping the combo text replaces the missing path, and the space figures are then
		// recomputed for the real folder.
		destination(dest);
		// Expected required space is the sum of every file in the source's artifacts folder: 1500
		// + 2100 + 700 plus the agent jar, whose size comes from the jar writer and so is summed
		// from disk rather than fixed.
		long size = 0;
		for (String f : new File(src, "artifacts").list())
			size += new File(src, "artifacts/" + f).length();
		assertEquals(size, model.getRequiredSpace());
		assertTrue(model.getTargetAvailableSpace() > 0);
		UI.sync(() -> {
			assertNull(view.getCurrentPage().getErrorMessage());
			List<String> t = texts(page());
			// The space block must show numbers, not its not-available text.
			assertFalse("space shown: " + t, t.contains(Messages.DiskSpaceBlock_NA));
			click(button(Wizard_next));
			assertTrue(texts(page()).contains(Messages.CopySummaryPage_MsgNew));
		});
		finish();
		UI.sync(() -> {
			// One entry per completed version, in tree order; 2 means the ok icon, so all three
			// copied.
			assertEquals(Arrays.asList(2, 2, 2), results());
			assertTrue(texts(page()).contains(Messages.bind(Messages.CompletionPage_opSuccess, Messages.CopyWizard_SummaryOpName)));
		});

		// the target opens as the Open dialog opens it, and lists the three with their files
		IRepository target = UI.sync(() -> new RepositoryPathResolver(null).getRepositoryNoCreate(dest.getPath(), "t", true, true));
		// The resolver is called with true, true and a null parent, and must find the copied
		// repository without creating one.
		assertNotNull(target);
		List<String> found = new ArrayList<String>();
		// Each element is described as "id version", with " update" added for offering references
		// that are updates.
		for (Object o : target.getAllContentElements(new NullProgressMonitor())) {
			IOfferingOrFix c = (IOfferingOrFix) o;
			found.add(c.getIdentity().getId() + " " + c.getVersion() + (c instanceof IOfferingReference && ((IOfferingReference) c).isUpdate() ? " update" : ""));
		}
		// Natural sort makes the check independent of listing order; a space sorts before '.', so
		// "com.example.editor 1.0.1 update" precedes "com.example.editor.fix1 1.0.0".
		found.sort(null);
		assertEquals(Arrays.asList(ED + " 1.0.0", ED + " 1.0.1 update", FIX + " 1.0.0"), found);
		// Each artifact is compared by byte length, with the file name as the assertion message.
		for (String f : new File(src, "artifacts").list())
			assertEquals(f, new File(src, "artifacts/" + f).length(), new File(dest, "artifacts/" + f).length());
		UI.sync(() -> {
			assertTrue("target added to the model", sourceAt(dest) != null);
			click(button(Wizard_done));
		});
		// Done must take the window back to the quick start perspective once its posted work has
		// run.
		UI.settle(300);
		UI.sync(() -> assertEquals(IROSAuthorUIConstants.QUICKSTART_PERSPECTIVE,
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getPerspective().getId()));
	}

	/** An offering already in the destination repository is not copied again and is reported. */
	@Test
	public void offeringAlreadyInTargetIsReported() throws Exception {
		// Source and destination both hold the same offering 1.0.0 and nothing else.
		File src = sourceRepo("src", true, false, false);
		File dest = sourceRepo("dest", true, false, false);
		startAndSelect(src, 1);
		UI.sync(() -> {
			click(button(LicensePage_accept));
			click(button(Wizard_next));
		});
		CopyModel model = destination(dest);
		// Required space is only for what the target lacks, here nothing, so 0.
		assertEquals("nothing missing in the target", 0, model.getRequiredSpace());
		UI.sync(() -> {
			click(button(Wizard_next));
			assertTrue(texts(page()).contains(Messages.CopySummaryPage_MsgExisting));
		});
		finish();
		// The details dialog must name the offering and version that were skipped.
		assertTrue(details().contains(Messages.bind(Messages.CopyWizard_errSameContent, ED, "1.0.0")));
		// The destination still joins the model even though nothing was copied into it.
		UI.sync(() -> assertNotNull("target added to the model", sourceAt(dest)));
	}

	/** An update whose base offering is in no open repository is reported on the source and destination pages. */
	@Test
	public void updateWithoutBaseIsReported() throws Exception {
		// Only the update, whose base 1.0.0 exists in no opened repository.
		File src = sourceRepo("src", false, true, false);
		File dest = new File(tmp, "dest");
		dest.mkdir();
		// The source page message gives the update first, then its base; the destination page
		// message below gives the base first.
		assertEquals(Messages.bind(Messages.SourceSelectionPage_missingBaseMsg, new Object[] { ED, "1.0.1", ED, "1.0.0" }), startAndSelect(src, 1));
		UI.sync(() -> {
			click(button(LicensePage_accept));
			click(button(Wizard_next));
		});
		destination(dest);
		UI.sync(() -> {
			assertEquals(Messages.bind(Messages.ContentDestinationPage_missingBase, new Object[] { ED, "1.0.0", ED, "1.0.1" }),
					view.getCurrentPage().getErrorMessage());
			assertFalse(button(Wizard_next).isEnabled());
		});
	}

	/** An offering whose artifact file cannot be read shows as failed, with the reason in the details. */
	@Test
	public void failedCopyShowsAsFailed() throws Exception {
		// The offering XML still names this artifact, so copying it must fail.
		File src = sourceRepo("src", true, false, false);
		new File(src, "artifacts/core_1.0.0.jar").delete();
		File dest = new File(tmp, "dest");
		dest.mkdir();
		startAndSelect(src, 1);
		UI.sync(() -> {
			click(button(LicensePage_accept));
			click(button(Wizard_next));
		});
		destination(dest);
		UI.sync(() -> click(button(Wizard_next)));
		finish();
		UI.sync(() -> {
			// A single version with the fail icon.
			assertEquals(Arrays.asList(1), results());
			assertTrue(texts(page()).contains(Messages.bind(Messages.CompletionPage_opFailed, Messages.CopyWizard_SummaryOpName)));
			// A destination whose copy failed must not become a content source.
			assertNull("failed target not added to the model", sourceAt(new File(tmp, "dest")));
		});
		// The failure reason in the details must mention the unreadable artifact.
		assertTrue(String.join("|", details()).contains("core_1.0.0.jar"));
	}

	// ---- the user's steps

	/**
	 * Opens the copy view, passes the first page, opens the repository with the Open dialog, checks
	 * all its versions and presses Next; returns the source page's message before Next.
	 */
	private String startAndSelect(File repo, int count) throws Exception {
		// The copy perspective's first page must be BandagePage; Next moves to the source
		// selection.
		UI.sync(() -> {
			PlatformUI.getWorkbench().showPerspective(IROSAuthorUIConstants.COPY_PERSPECTIVE, PlatformUI.getWorkbench().getActiveWorkbenchWindow());
			view = (CopyView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(IROSAuthorUIConstants.COPY_VIEW_ID);
			assertTrue(view.getCurrentPage() instanceof BandagePage);
			click(button(Wizard_next));
		});
		UI.settle(300);
		Display d = PlatformUI.getWorkbench().getDisplay();
		// Posted asynchronously because the button opens a modal dialog; the test thread polls for
		// a visible shell with the dialog's title.
		d.asyncExec(() -> click(button(Messages.ContentSelectionBlock_OpenRepoButtonLabel)));
		Shell dlg = waitFor(() -> {
			for (Shell s : d.getShells())
				if (Messages.AddRepositoryDialog_dlgTitle.equals(s.getText()) && s.isVisible())
					return s;
			return null;
		});
		UI.sync(() -> {
			// Only the first editable Text gets the path.
			for (Text t : find(dlg, Text.class))
				if (t.getEditable()) {
					t.setText(repo.getPath());
					break;
				}
			click(find(dlg, Button.class).stream().filter(b -> IDialogConstants.OK_LABEL.equals(b.getText())).findFirst().get());
		});
		// Waits until the dialog is gone and the content model holds a source at exactly this
		// path.
		waitFor(() -> dlg.isDisposed() && sourceAt(repo) != null ? dlg : null);
		UI.settle(300);
		UI.sync(() -> {
			// Clicks the button labelled ContentSelectionBlock_LabelShowAll before the tree is
			// read.
			click(button(Messages.ContentSelectionBlock_LabelShowAll));
			// The first tree with check boxes.
			Tree tree = find(root(), Tree.class).stream().filter(t -> (t.getStyle() & SWT.CHECK) != 0).findFirst().get();
			List<TreeItem> items = new ArrayList<TreeItem>();
			// Expand events are sent so that items filled on expansion exist before they are read.
			expandAll(tree, tree.getItems(), items);
			int n = 0;
			for (TreeItem i : items)
				if (i.getData() instanceof IContentVersion) {
					i.setChecked(true);
					Event e = new Event();
					e.item = i;
					e.detail = SWT.CHECK;
					tree.notifyListeners(SWT.Selection, e);
					n++;
				}
			// The count must match both the checked tree items and the summary model's selection.
			assertEquals(count, n);
			assertEquals(count, summaryModel().getSelection().length);
		});
		// The message is read before Next, since afterwards the current page is another.
		String msg = UI.sync(() -> view.getCurrentPage().getMessage());
		UI.sync(() -> click(button(Wizard_next)));
		UI.settle(300);
		return msg;
	}

	/** Types the folder into the destination page (waiting for the selection's artifacts first). */
	private CopyModel destination(File folder) throws Exception {
		// Fetched before waiting so that the wait can watch its artifacts.
		CopyModel model = summaryModel();
		// Waits for the destination page and for the selection's artifacts to be collected, so the
		// space figures have data.
		waitFor(() -> view.getCurrentPage() instanceof ContentDestinationPage && model.getArtifacts().length > 0 ? model : null);
		UI.sync(() -> find(root(), Combo.class).get(0).setText(folder.getPath()));
		// Gives the page time to validate the folder and compute space.
		UI.settle(500);
		return model;
	}

	/**
	 * Presses Finish and waits for the completion page, plus time for its results to show.
	 */
	private void finish() throws Exception {
		UI.sync(() -> click(button(Messages.CopyWizard_FinishLabel)));
		waitFor(() -> view.getCurrentPage() instanceof CompletionPage ? view : null);
		UI.settle(300);
	}

	/** Per completed version: 2 succeeded (ok icon), 1 failed (fail icon). */
	private List<Integer> results() {
		List<Integer> r = new ArrayList<Integer>();
		Tree tree = find(view.getCurrentPage().getControl(), Tree.class).get(0);
		for (TreeItem src : tree.getItems())
			for (TreeItem v : src.getItems())
				r.add(v.getImage() == PUImages.getInstance().getImage(PUImages.OBJ_OK16) ? 2
						: v.getImage() == PUImages.getInstance().getImage(PUImages.OBJ_FAIL16) ? 1 : 0);
		return r;
	}

	/** The texts of the completion page's details dialog (with its details list shown), then closes it. */
	private List<String> details() throws Exception {
		Display d = PlatformUI.getWorkbench().getDisplay();
		// Posted asynchronously because the button opens a modal dialog.
		d.asyncExec(() -> click(button(Messages.CompletionPage_detailsButtonLabel)));
		Shell dlg = waitFor(() -> {
			for (Shell s : d.getShells())
				if (Messages.CompletionPage_dlgTitle.equals(s.getText()) && s.isVisible())
					return s;
			return null;
		});
		return UI.sync(() -> {
			// The details list only shows after this button is pressed, so texts would miss it
			// otherwise.
			click(find(dlg, Button.class).stream().filter(b -> IDialogConstants.SHOW_DETAILS_LABEL.equals(b.getText())).findFirst().get());
			List<String> t = texts(dlg);
			dlg.close();
			return t;
		});
	}

	// ---- helpers

	private CopyModel summaryModel() {
		// Reads the wizard and model fields directly, which this test's package allows.
		return ((CopySummaryPage) view.fWizard.getPage(CopySummaryPage.ID)).fModel;
	}

	/**
	 * Matches on File equality with the repository location string.
	 */
	private static IContentSource sourceAt(File f) {
		for (IContentSource s : ROSAuthorUI.getDefault().getContentModel().getSources())
			if (s.getRepository() != null && new File(s.getRepository().getLocationStr()).equals(f))
				return s;
		return null;
	}

	private static boolean agentInstalled() {
		for (Bundle b : ROSAuthorUI.getDefault().getBundleContext().getBundles())
			if (AGENT.equals(b.getSymbolicName()))
				return true;
		return false;
	}

	private Control page() {
		return view.getCurrentPage().getControl();
	}

	/**
	 * Two levels above the page's control, a container that holds the wizard's buttons as well as
	 * the page.
	 */
	private Composite root() {
		IWizardPage p = view.getCurrentPage();
		return p.getControl().getParent().getParent();
	}

	/**
	 * The first visible button with exactly this text; an AssertionError otherwise.
	 */
	private Button button(String text) {
		for (Button b : find(root(), Button.class))
			if (text.equals(b.getText()) && b.isVisible())
				return b;
		throw new AssertionError("no button " + text);
	}

	/**
	 * Radio buttons are selected here, clearing their siblings, because a sent event changes no
	 * selection; check buttons are not toggled.
	 */
	private static void click(Button b) {
		assertTrue(b.getText() + " enabled", b.isEnabled());
		if ((b.getStyle() & SWT.RADIO) != 0)
			for (Control c : b.getParent().getChildren())
				if (c instanceof Button && (c.getStyle() & SWT.RADIO) != 0)
					((Button) c).setSelection(c == b);
		b.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Collects items depth-first in display order.
	 */
	private static void expandAll(Tree tree, TreeItem[] items, List<TreeItem> out) {
		for (TreeItem i : items) {
			out.add(i);
			Event e = new Event();
			e.item = i;
			tree.notifyListeners(SWT.Expand, e);
			i.setExpanded(true);
			expandAll(tree, i.getItems(), out);
		}
	}

	/**
	 * Depth-first, including c itself and hidden controls.
	 */
	private static <T> List<T> find(Control c, Class<T> type) {
		List<T> out = new ArrayList<T>();
		if (type.isInstance(c))
			out.add(type.cast(c));
		if (c instanceof Composite)
			for (Control k : ((Composite) c).getChildren())
				out.addAll(find(k, type));
		return out;
	}

	/**
	 * Collects label and text contents and every item of SWT lists; other controls add nothing.
	 */
	private static List<String> texts(Control c) {
		List<String> out = new ArrayList<String>();
		for (Control k : find(c, Control.class)) {
			if (k instanceof Label)
				out.add(((Label) k).getText());
			else if (k instanceof Text)
				out.add(((Text) k).getText());
			else if (k instanceof org.eclipse.swt.widgets.List)
				out.addAll(Arrays.asList(((org.eclipse.swt.widgets.List) k).getItems()));
		}
		return out;
	}

	/**
	 * Up to 300 rounds of a check plus settle(50), so at least 15 seconds; exceptions from the
	 * condition end the wait at once.
	 */
	private static <T> T waitFor(Callable<T> cond) throws Exception {
		for (int i = 0; i < 300; i++) {
			T t = UI.sync(cond);
			if (t != null)
				return t;
			UI.settle(50);
		}
		throw new AssertionError("timed out");
	}

	// ---- test data (see the repository format)

	private File sourceRepo(String name, boolean offering, boolean update, boolean fix) throws Exception {
		// A repository is a config file plus XML files under offerings and the files they name
		// under artifacts.
		File r = new File(tmp, name);
		new File(r, "offerings").mkdirs();
		new File(r, "artifacts").mkdirs();
		write(new File(r, "repository.config"), "name=" + name + "\nreadOnly=false\n");
		String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
		if (offering) {
			// Offering 1.0.0: licence, a core unit with a 1500-byte artifact, and an agent unit
			// whose artifact is an agent bundle.
			write(new File(r, "offerings/ed100.xml"), head + "<offering id=\"" + ED + "\" version=\"1.0.0\" name=\"Editor\"><license>" + LICENCE
					+ "</license><unit id=\"core\"><artifact path=\"artifacts/core_1.0.0.jar\" size=\"1500\"/></unit>"
					+ "<unit id=\"agent\" select=\"OfferingLicense\"><artifact id=\"" + AGENT + "\" path=\"artifacts/agent.jar\" agentBundle=\"true\"/></unit></offering>");
			write(new File(r, "artifacts/core_1.0.0.jar"), "x".repeat(1500));
			// The manifest headers make the empty jar an OSGi bundle with the AGENT symbolic name.
			Manifest mf = new Manifest();
			mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
			mf.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
			mf.getMainAttributes().putValue("Bundle-SymbolicName", AGENT);
			mf.getMainAttributes().putValue("Bundle-Version", "1.0.0");
			new JarOutputStream(new FileOutputStream(new File(r, "artifacts/agent.jar")), mf).close();
		}
		if (update) {
			// Update 1.0.1 names 1.0.0 as its base; its artifact has 2100 bytes.
			write(new File(r, "offerings/ed101.xml"), head + "<offering id=\"" + ED + "\" version=\"1.0.1\" name=\"Editor\"><base id=\"" + ED
					+ "\" version=\"1.0.0\"/><license>" + LICENCE + "</license><unit id=\"core\"><artifact path=\"artifacts/core_1.0.1.jar\"/></unit></offering>");
			write(new File(r, "artifacts/core_1.0.1.jar"), "y".repeat(2100));
		}
		if (fix) {
			// The fix also names 1.0.0 as its base; its artifact has 700 bytes.
			write(new File(r, "offerings/fix1.xml"), head + "<fix id=\"" + FIX + "\" version=\"1.0.0\" name=\"Fix 1\"><base id=\"" + ED
					+ "\" version=\"1.0.0\"/><unit id=\"fix1\"><artifact path=\"artifacts/fix1.jar\"/></unit></fix>");
			write(new File(r, "artifacts/fix1.jar"), "z".repeat(700));
		}
		return r;
	}
}
