/*
 * Exercises the copy wizard's repository selection page end to end and provides static helpers
 * that other tests reuse. Each test writes repositories into a shared temp folder with repo() and
 * opens the page with openSelectionPage(). It drives buttons and dialogs by their label texts,
 * then checks the tree, the detail labels and the persisted content.xml. Widget work runs through
 * UI.sync, while presses that open modal dialogs are queued with asyncExec and their dialogs are
 * polled for with waitShell. A static log listener collects errors logged on any thread; waitFor,
 * the tests and end() check them, so an exception swallowed by the UI loop still fails the test.
 */
package com.ibm.cic.ros.ui.internal.model;

import static com.ibm.cic.author.ros.ui.testrunner.TestSupport.write;
import static com.ibm.cic.author.ros.ui.testrunner.TestSupport.delete;
import static com.ibm.cic.author.ros.ui.testrunner.TestSupport.field;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ibm.cic.author.ros.ui.IROSAuthorUIConstants;
import com.ibm.cic.author.ros.ui.Messages;
import com.ibm.cic.author.ros.ui.PUImages;
import com.ibm.cic.author.ros.ui.ROSAuthorUI;
import com.ibm.cic.author.ros.ui.parts.ContentSelectionBlock;
import com.ibm.cic.author.ros.ui.testrunner.UI;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.ui.internal.actions.ShowViewAction;
import com.ibm.cic.ros.ui.model.AppController;
import com.ibm.cic.ros.ui.model.IContentModel;
import com.ibm.cic.ros.ui.model.IContentSource;

/** Repositories in the copy wizard's selection page: open, browse, details, close or remove, restore. Helpers shared with CheckUpdatesTest. */
public class RepositoriesTest {

	/**
	 * Created lazily by the first repo() call, shared by everything in one test and set back to
	 * null by end().
	 */
	static File tmp;
	/** Errors logged during a test (a listener's exception on the UI thread is logged, not thrown). */
	static final List<IStatus> errors = Collections.synchronizedList(new ArrayList<IStatus>());
	static {
		// Registered once when the class loads, so it gathers errors for every test that follows;
		// start clears the list before each one.
		Platform.addLogListener((status, plugin) -> {
			if (status.getSeverity() == IStatus.ERROR)
				errors.add(status);
		});
	}

	@Before
	public void start() {
		// Errors logged by an earlier test must not fail this one.
		errors.clear();
	}

	@After
	public void cleanUp() throws Exception {
		end();
	}

	@Test
	public void openBrowseDetailsCloseAndRestoreAtNextStart() throws Exception {
		// Alpha holds two versions of one offering; beta holds an offering and a fix based on its
		// 2.0.0 version.
		File a = repo("alpha", offering("com.t3.alpha", "1.0.0", "Alpha Tool", "Alpha one", ""),
				offering("com.t3.alpha", "1.1.0", "Alpha Tool", "Alpha newer", ""));
		File b = repo("beta", "<offering id='com.t3.beta' version='2.0.0' name='Beta Tool' vendor='Beta Corp'/>",
				"<fix id='com.t3.beta.fix1' version='1.0.0' name='Beta fix'><base id='com.t3.beta' version='2.0.0'/></fix>");
		Tree tree = openSelectionPage();

		// a bad location shows the open error and the dialog stays open
		Shell dlg = pressOpen();
		// A folder that does not exist makes the dialog report the open error.
		fillAndOk(dlg, new File(tmp, "nothing").getPath(), null);
		Shell err = waitShell(Messages.AddRepositoryDialog_dlgTitleError);
		assertTrue(UI.sync(() -> labels(err)).contains(Messages.AddRepositoryDialog_dlgMsgErr));
		pressButton(err, IDialogConstants.OK_LABEL);
		// waitFor also accepts a Boolean, so a condition returning true ends the wait.
		waitFor("dialog stays with OK enabled", () -> !dlg.isDisposed() && button(dlg, IDialogConstants.OK_LABEL).isEnabled());
		fillAndOk(dlg, a.getPath(), null);
		waitFor("dialog closed", () -> dlg.isDisposed());
		// Beta is opened through its repository.config file with an explicit name, so the tree
		// lists it by that name and not by its path.
		fillAndOk(pressOpen(), new File(b, "repository.config").getPath(), "Beta repository"); // as Browse fills it in
		waitFor("both repositories in the tree", () -> item(tree, "Beta repository") != null && item(tree, a.getPath()) != null);
		// Switches the page from recommended content to all content before the tree is dumped.
		showAll();

		String before = UI.sync(() -> dump(tree.getItems(), ""));
		// One line per item, indented one space per level, followed by its icon key and R where
		// column 1 shows the recommended icon. Here both the newest alpha version and the beta
		// offering's version and fix carry R.
		assertEquals(a.getPath() + " obj.repository\n Alpha Tool obj.package\n  1.1.0 obj.pkg.ver R\n  1.0.0 obj.pkg.ver\n"
				+ "Beta repository obj.repository\n Beta Tool obj.package\n  2.0.0 obj.pkg.ver R\n  com.t3.beta.fix1 obj.fix R\n", before);
		// The repository icon is 16 pixels wide.
		assertEquals(16, UI.sync(() -> tree.getItem(0).getImage(0).getBounds().width).intValue());
		// Each details call selects the item at a path and checks the detail labels. The
		// repository shows the No message, and the offering shows the newer version's description.
		details(tree, new String[] { a.getPath() }, a.getPath(), Messages.ContentRepositoryDetailPage_No);
		details(tree, new String[] { a.getPath(), "Alpha Tool" }, "Alpha Tool", "Alpha newer");
		details(tree, new String[] { "Beta repository", "Beta Tool" }, "Beta Tool");
		// Once Beta Tool is selected, alpha's description must no longer be among the visible
		// labels.
		assertFalse("no description shown", UI.sync(() -> labels(tree.getShell())).contains("Alpha newer"));
		details(tree, new String[] { a.getPath(), "Alpha Tool", "1.0.0" }, "com.t3.alpha", "1.0.0", "Alpha Corp", a.getPath(),
				Messages.ContentVersionDetailPage_TypeInstallPackage);
		details(tree, new String[] { "Beta repository", "Beta Tool", "com.t3.beta.fix1" }, Messages.ContentVersionDetailPage_TypeFix, b.getPath());

		// exit and start again: the list comes back from content.xml, read by a fresh model and reopened by a fresh page
		ContentModel stored = new ContentModel();
		stored.read(contentFile());
		assertEquals("[" + a.getPath() + ", Beta repository]", names(stored));
		// openSelectionPage closes the copy perspective first, so this is a new page that must
		// restore both sources on its own.
		Tree again = openSelectionPage();
		waitFor("restored", () -> again.getItemCount() == 2);
		showAll();
		assertEquals(before, UI.sync(() -> dump(again.getItems(), "")));

		// closing one removes it from the tree and from content.xml; its files stay
		details(again, new String[] { a.getPath() }, a.getPath());
		// The Close button opens the close dialog, whose Close option must already be ticked.
		Shell close = pressAsync(Messages.ContentSelectionBlock_CloseRepoButtonLabel, Messages.CloseRepositoriesDialog_dlgTitle2);
		assertTrue(UI.sync(() -> button(close, Messages.CloseRepositoriesDialog_lblClose).getSelection()));
		pressButton(close, IDialogConstants.OK_LABEL);
		waitFor("closed", () -> again.getItemCount() == 1 && item(again, "Beta repository") != null);
		assertFalse("details of the closed repository", UI.sync(() -> labels(again.getShell())).contains(a.getPath()));
		// Closing keeps the repository folder on disk.
		assertTrue(new File(a, "repository.config").isFile());
		// Reading the state file again shows only beta is still stored.
		stored.read(contentFile());
		assertEquals("[Beta repository]", names(stored));
	}

	/** File > Exit disposes the view's widgets while the tree has the focus and the details show a repository. */
	@Test
	public void disposingTheWizardWithTheFocusInTheSelectionPageLogsNothing() throws Exception {
		File a = repo("focus", offering("com.t3.focus", "1.0.0", "Focus", "", ""));
		Tree tree = openSelectionPage();
		addRepository(a);
		waitFor("shown", () -> item(tree, a.getPath()) != null);
		details(tree, new String[] { a.getPath() }, a.getPath());
		// In one UI-thread block, the tree is given the focus while the details show a repository,
		// and then the view's root is disposed.
		UI.sync(() -> {
			tree.getShell().forceActive();
			assertTrue(tree.setFocus());
			assertSame(tree, tree.getDisplay().getFocusControl());
			IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.findView(IROSAuthorUIConstants.COPY_VIEW_ID);
			((Composite) field(view, "fRoot")).dispose();
		});
		// A failure during dispose or focus handling is logged on the UI thread, not thrown, so
		// checkErrors after a settle is what catches it.
		UI.settle(200);
		checkErrors();
	}

	@Test
	public void cancelOfOpenDialogAddsNothing() throws Exception {
		Tree tree = openSelectionPage();
		// The count is taken first so the test holds whatever number of sources the shared model
		// already has.
		int sources = model().getSources().length;
		Shell dlg = pressOpen();
		pressButton(dlg, IDialogConstants.CANCEL_LABEL);
		waitFor("dialog closed", () -> dlg.isDisposed());
		UI.settle(200);
		checkErrors();
		assertEquals(sources, model().getSources().length);
		assertEquals(sources, (int) UI.sync(() -> tree.getItemCount()));
	}

	@Test
	public void removeDeletesOnlyThatRepositorysFolder() throws Exception {
		File a = repo("gone", offering("com.t3.gone", "1.0.0", "Gone", "", ""));
		File b = repo("kept", offering("com.t3.kept", "1.0.0", "Kept", "", ""));
		Tree tree = openSelectionPage();
		addRepository(a);
		addRepository(b);
		waitFor("both shown", () -> item(tree, a.getPath()) != null && item(tree, b.getPath()) != null);
		UI.sync(() -> select(tree, item(tree, a.getPath())));
		Shell close = pressAsync(Messages.ContentSelectionBlock_CloseRepoButtonLabel, Messages.CloseRepositoriesDialog_dlgTitle2);
		UI.sync(() -> {
			// Close is unticked and Remove ticked, so the repository's folder is deleted as well
			// as closed.
			button(close, Messages.CloseRepositoriesDialog_lblClose).setSelection(false);
			button(close, Messages.CloseRepositoriesDialog_lblRemove).setSelection(true);
		});
		pressButton(close, IDialogConstants.OK_LABEL);
		waitFor("removed", () -> item(tree, a.getPath()) == null);
		assertFalse(a.exists());
		// The other repository's offering file is still there.
		assertTrue(new File(b, "offerings/o0.xml").isFile());
		assertEquals("[" + b.getPath() + "]", names(model()));
	}

	@Test
	public void restoredSourceWithoutLabelShowsItsLocation() throws Exception {
		File a = repo("nolabel", offering("com.t3.nolabel", "1.0.0", "No label", "", ""));
		// A state file with a source that has a location but no label attribute.
		File f = write(new File(tmp, "content.xml"), "<content><source location='" + a.getPath() + "'/></content>");
		ContentModel m = new ContentModel();
		m.read(f);
		IContentSource src = m.getSources()[0];
		// Without a label the display string is the location, both before and after opening.
		assertEquals(a.getPath(), src.getDisplayString());
		assertTrue(src.open(new NullProgressMonitor()).isOK());
		assertEquals(a.getPath(), src.getDisplayString());
		m.write(f);
		// Writing the model back adds no label attribute.
		assertFalse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains("label="));
		// The repository opened by this model joins the shared group, so it is taken out again
		// here.
		AppController.getInstance().getGroup().removeRepository(src.getRepository());
	}

	/** Closes dialogs, the repositories and the copy perspective, deletes the temp folder, fails on logged errors. */
	public static void end() throws Exception {
		// Every visible non-workbench shell is closed first so that no modal dialog blocks the
		// steps that follow.
		UI.sync(() -> {
			for (Shell s : dialogs())
				s.close();
		});
		UI.settle(100);
		UI.sync(() -> {
			// With no temp folder a NUL-character prefix is used in place of a path.
			String t = tmp == null ? "\0" : tmp.getPath();
			// Sources under the temp folder are closed first. Then any repository still in the
			// shared group under it is removed, including ones added directly by tests.
			for (IContentSource src : model().getSources())
				if (src.getRepository() != null && src.getRepository().getLocationStr().startsWith(t))
					AppController.getInstance().closeContentSource(src, false);
			for (IRepository r : AppController.getInstance().getGroup().getRepositories())
				if (r.getLocationStr().startsWith(t))
					AppController.getInstance().getGroup().removeRepository(r);
			IWorkbenchWindow w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			w.getActivePage().setPerspective(
					PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(IROSAuthorUIConstants.QUICKSTART_PERSPECTIVE));
			// The quick-start perspective is made active before the copy perspective is closed.
			closeCopyPerspective(w.getActivePage());
		});
		UI.settle(100);
		// The folder is deleted and tmp cleared so the next repo() makes a new one; logged errors
		// are checked last, after cleanup has run.
		if (tmp != null)
			delete(tmp);
		tmp = null;
		checkErrors();
	}

	public static IContentModel model() {
		return ROSAuthorUI.getDefault().getContentModel();
	}

	static File contentFile() {
		// The state file inside the plug-in's state location that the running model persists its
		// sources to.
		return ROSAuthorUI.getDefault().getStateLocation().append("content.xml").toFile(); //$NON-NLS-1$
	}

	static String names(IContentModel m) {
		List<String> l = new ArrayList<String>();
		for (IContentSource s : m.getSources())
			l.add(s.getDisplayString());
		// List.toString of the display strings in model order, e.g. "[<alpha path>, Beta
		// repository]".
		return l.toString();
	}

	/** A repository folder in the temp folder with the given offering files. */
	public static File repo(String name, String... offerings) throws Exception {
		if (tmp == null)
			tmp = Files.createTempDirectory("t3repos").toFile();
		File dir = new File(tmp, name);
		// Each repository is named after its folder and marked writable; offerings are written as
		// o0.xml, o1.xml and so on.
		write(new File(dir, "repository.config"), "name=" + name + "\nreadOnly=false\n");
		for (int i = 0; i < offerings.length; i++)
			write(new File(dir, "offerings/o" + i + ".xml"), offerings[i]);
		return dir;
	}

	public static String offering(String id, String version, String name, String desc, String inner) {
		// The vendor is the first word of the name plus " Corp", so a name "X Y" gives vendor "X
		// Corp"; the inner XML follows the description.
		return "<offering id='" + id + "' version='" + version + "' name='" + name + "' vendor='" + name.split(" ")[0]
				+ " Corp'><description>" + desc + "</description>" + inner + "</offering>";
	}

	/** Opens the copy view afresh (its perspective closed first) and goes to the selection page; returns its tree. */
	public static Tree openSelectionPage() throws Exception {
		UI.sync(() -> {
			IWorkbenchWindow w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			// Closing the perspective first disposes any earlier copy view, so the view is created
			// again by the next line.
			closeCopyPerspective(w.getActivePage());
			ShowViewAction.showPerspectiveAndView(w, IROSAuthorUIConstants.COPY_PERSPECTIVE, IROSAuthorUIConstants.COPY_VIEW_ID);
		});
		UI.settle(200);
		// Presses the wizard's Next button to move to the selection page.
		UI.sync(() -> press(button(shell(), com.ibm.cic.common.ui.internal.Messages.Wizard_next)));
		// The first visible Tree under the first visible selection block; this stays null until
		// that page is showing.
		Tree tree = waitFor("selection page", () -> {
			ContentSelectionBlock block = find(shell(), ContentSelectionBlock.class);
			return block == null ? null : find(block, Tree.class);
		});
		UI.settle(300);
		// Waits until any dialog shown while the model opens has closed.
		waitFor("model opened", () -> dialogs().isEmpty());
		return tree;
	}

	static void closeCopyPerspective(IWorkbenchPage page) {
		for (IPerspectiveDescriptor d : page.getOpenPerspectives())
			if (IROSAuthorUIConstants.COPY_PERSPECTIVE.equals(d.getId()))
				page.closePerspective(d, false, false);
	}

	/** Adds the repository at the folder as the Open button does once the dialog has opened it. */
	public static void addRepository(File dir) throws Exception {
		// Opens the repository synchronously on the UI thread and adds the result without the
		// dialog; the folder path serves as both location and name.
		UI.sync(() -> AppController.getInstance().addRepositoryToModel(
				AppController.getInstance().synchronousOpenRepository(dir.getPath(), dir.getPath())));
	}

	public static Shell shell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}

	static List<Shell> dialogs() {
		List<Shell> l = new ArrayList<Shell>();
		for (Shell s : Display.getCurrent().getShells())
			if (s != shell() && s.isVisible())
				l.add(s);
		return l;
	}

	static Shell pressOpen() throws Exception {
		return pressAsync(Messages.ContentSelectionBlock_OpenRepoButtonLabel, Messages.AddRepositoryDialog_dlgTitle);
	}

	/** Presses the block's button on the UI thread without waiting, and returns the dialog it opens. */
	public static Shell pressAsync(String buttonText, String dialogTitle) throws Exception {
		// The button is found by its text among the visible buttons of the first visible selection
		// block.
		Button b = UI.sync(() -> button(find(shell(), ContentSelectionBlock.class), buttonText));
		// Fails early if the button is disabled, since pressing it would open no dialog.
		assertTrue(buttonText + " enabled", UI.sync(() -> b.isEnabled()));
		// Queued with asyncExec because the listener opens a modal dialog and would not return
		// until it closed.
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> press(b));
		return waitShell(dialogTitle);
	}

	/** Types the location (and a name, unticking "use the location as name") and presses OK. */
	static void fillAndOk(Shell dlg, String location, String name) throws Exception {
		UI.sync(() -> {
			// Visible text fields in tree order: index 0 takes the location and index 1 the name.
			List<Text> texts = all(dlg, Text.class, new ArrayList<Text>());
			if (name != null) {
				Button same = button(dlg, Messages.AddRepositoryDialog_lblUseLocation);
				same.setSelection(false);
				// setSelection sends no event, so the box is also pressed to let the dialog react
				// to the change.
				press(same);
				texts.get(1).setText(name);
			}
			texts.get(0).setText(location);
		});
		pressButton(dlg, IDialogConstants.OK_LABEL);
	}

	static void pressButton(Shell s, String text) throws Exception {
		UI.sync(() -> press(button(s, text)));
	}

	static Shell waitShell(String title) throws Exception {
		// The first visible dialog whose title matches exactly; the title must not be null.
		return waitFor("dialog " + title, () -> dialogs().stream().filter(s -> title.equals(s.getText())).findFirst().orElse(null));
	}

	/** Polls on the UI thread until the code returns non-null and not false. */
	public static <T> T waitFor(String what, Callable<T> code) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			T v = UI.sync(code);
			// Unlike PromptsTest's version, false also means keep waiting, so a boolean condition
			// can be polled.
			if (v != null && !Boolean.FALSE.equals(v))
				return v;
			// A logged error fails the wait at once and does not wait out the 15-second timeout.
			checkErrors();
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	public static void checkErrors() {
		if (!errors.isEmpty())
			throw new AssertionError("logged: " + errors.get(0).getMessage(), errors.get(0).getException());
	}

	public static void press(Control c) {
		// Sends a bare Selection event to the listeners; the widget's own state, such as a check
		// box's selection, is left unchanged.
		c.notifyListeners(SWT.Selection, new Event());
	}

	public static void showAll() throws Exception {
		UI.sync(() -> {
			ContentSelectionBlock block = find(shell(), ContentSelectionBlock.class);
			// Both options are set by hand before the event, since the event alone changes no
			// selection.
			button(block, Messages.ContentSelectionBlock_LabelShowRecommended).setSelection(false);
			Button all = button(block, Messages.ContentSelectionBlock_LabelShowAll);
			all.setSelection(true);
			press(all);
		});
	}

	public static void select(Tree tree, TreeItem item) {
		tree.setSelection(item);
		Event e = new Event();
		e.item = item;
		// setSelection fires no event, so a Selection event carrying the item is sent for the page
		// to update its details.
		tree.notifyListeners(SWT.Selection, e);
	}

	/** Expands the item as a click on its arrow does and returns its children. */
	public static TreeItem[] expand(TreeItem item) {
		Event e = new Event();
		e.item = item;
		// The Expand event goes first so listeners can create the children before they are read.
		item.getParent().notifyListeners(SWT.Expand, e);
		item.setExpanded(true);
		return item.getItems();
	}

	public static TreeItem item(Tree tree, String text) {
		return child(tree.getItems(), text);
	}

	/** The item at the path of texts from the top, expanding on the way; null when there is none. */
	public static TreeItem at(Tree tree, String... path) {
		TreeItem i = item(tree, path[0]);
		// Stops as soon as a step finds no matching child, and then returns null.
		for (int k = 1; k < path.length && i != null; k++)
			i = child(expand(i), path[k]);
		return i;
	}

	static TreeItem child(TreeItem[] items, String text) {
		for (TreeItem i : items)
			if (text.equals(i.getText()))
				return i;
		return null;
	}

	/** Every item with its children (expanded): text, icon key, R for the recommended marker. */
	public static String dump(TreeItem[] items, String indent) {
		StringBuilder sb = new StringBuilder();
		for (TreeItem i : items) {
			sb.append(indent).append(i.getText());
			// Keys are matched by image identity against the shared image registry, so an item
			// gets the key of the image it shows.
			for (String key : new String[] { PUImages.OBJ_REPOSITORY, PUImages.OBJ_PACKAGE, PUImages.OBJ_PKG_VER, PUImages.OBJ_FIX,
					PUImages.OBJ_UPDATE })
				if (i.getImage(0) == PUImages.getInstance().getImage(key))
					sb.append(' ').append(key);
			// Column 1 may hold only nothing or the recommended icon.
			assertTrue(i.getImage(1) == null || i.getImage(1) == PUImages.getInstance().getImage(PUImages.OBJ_RECOMMEND));
			// The recursion expands every item, so the whole tree is dumped; a version under an
			// offering under a repository gets two spaces.
			sb.append(i.getImage(1) != null ? " R\n" : "\n").append(dump(expand(i), indent + " "));
		}
		return sb.toString();
	}

	/** Selects the item at the path and checks that the details show the texts. */
	static void details(Tree tree, String[] path, String... texts) throws Exception {
		UI.sync(() -> {
			select(tree, at(tree, path));
			List<String> shown = labels(tree.getShell());
			// Only containment is checked, and the failure message lists every label shown.
			assertTrue(shown.toString(), shown.containsAll(Arrays.asList(texts)));
		});
	}

	/** The visible controls of the type under c, depth first. */
	static <T> List<T> all(Control c, Class<T> type, List<T> out) {
		// SWT's isVisible also requires every ancestor to be visible; hidden controls are skipped,
		// but their children are still walked.
		if (type.isInstance(c) && c.isVisible())
			out.add(type.cast(c));
		if (c instanceof Composite)
			for (Control k : ((Composite) c).getChildren())
				all(k, type, out);
		return out;
	}

	public static <T> T find(Control c, Class<T> type) {
		List<T> l = all(c, type, new ArrayList<T>());
		// The first match in depth-first order, or null.
		return l.isEmpty() ? null : l.get(0);
	}

	public static Button button(Control c, String text) {
		// The first visible button whose text matches exactly, or null.
		for (Button b : all(c, Button.class, new ArrayList<Button>()))
			if (text.equals(b.getText()))
				return b;
		return null;
	}

	static List<String> labels(Control c) {
		List<String> l = new ArrayList<String>();
		// Texts of the visible labels under c, used to read what the details area shows.
		for (Label b : all(c, Label.class, new ArrayList<Label>()))
			l.add(b.getText());
		return l;
	}
}
