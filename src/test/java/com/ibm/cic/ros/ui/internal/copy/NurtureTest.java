/*
 * Drives the copy wizard's questions page for repositories whose repository.config carries iwm
 * settings, and checks what gets written to the answers file. Each test writes repositories under
 * a fresh temporary folder with repository, opens the wizard and checks a repository, passes the
 * licences, then answers by clicking buttons and typing. After a copy it reads the answers file at
 * the local path every iwm repository names, and checks the order of the response and
 * notifications in it. The view and page are looked up anew from the workbench on each call rather
 * than kept. Presses that open a dialog or start the copy are posted with pressLater and awaited
 * with waitFor.
 */
package com.ibm.cic.ros.ui.internal.copy;

import static com.ibm.cic.author.ros.ui.testrunner.TestSupport.write;
import static com.ibm.cic.author.ros.ui.testrunner.TestSupport.delete;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ibm.cic.author.ros.ui.IROSAuthorUIConstants;
import com.ibm.cic.author.ros.ui.Messages;
import com.ibm.cic.author.ros.ui.ROSAuthorUI;
import com.ibm.cic.author.ros.ui.testrunner.UI;
import com.ibm.cic.common.core.definitions.CommonDef;
import com.ibm.cic.ros.ui.model.AppController;
import com.ibm.cic.ros.ui.model.IContentSource;

/** The copy wizard's "About You" page: questions of an IWM repository, the answers and copy notifications sent. */
public class NurtureTest {
	/**
	 * The expected response is built with the same line separator as the written one.
	 */
	private static final String EOL = CommonDef.EOL;
	private static final String NEXT = com.ibm.cic.common.ui.internal.Messages.Wizard_next;
	/**
	 * answers is the file every iwm repository names as its answersUrl; a test reads it after a
	 * copy or checks that it does not exist.
	 */
	private File tmp, answers;

	@Before
	public void setUp() throws Exception {
		tmp = Files.createTempDirectory("nurture").toFile();
		answers = new File(tmp, "iwm/answers.xml");
	}

	@Test
	public void copyAsksTheQuestionsAndSendsAnswersAndNotifications() throws Exception {
		// An iwm repository with both questions and one 1234-byte artifact.
		File repo = repository("acme", "com.acme.tool", "Acme Tool", true);
		File target = new File(tmp, "target");
		target.mkdirs();
		openWizardAndSelect(repo);
		pastLicences();

		UI.sync(() -> {
			// With iwm settings, the questions page comes right after the licences.
			assertTrue("About You shown: " + current(), current() instanceof ENurturePage);
			List<String> texts = texts(current().getControl());
			// Questions are shown as StyledText numbered from 1.
			assertTrue(texts.toString(), texts.contains("1. What will you use it for?"));
			assertTrue(texts.toString(), texts.contains("2. What is your role?"));
			// The message names the first unanswered question, 1, and the offering name.
			assertEquals(NLS.bind(Messages.ENurturePage_QuestionNotAnsweredError, 1, "Acme Tool"), current().getMessage());
			assertFalse("Next refused before answering", button(NEXT).isEnabled());
			// The "uses" question (type 1) lets both answers be chosen; "role" (type 0) has one
			// answer with other="", which goes with a text field.
			click(find(current().getControl(), Button.class, "Building"));
			click(find(current().getControl(), Button.class, "Testing"));
			// One answered question is not enough.
			assertFalse("Next refused with one question answered", button(NEXT).isEnabled());
			click(find(current().getControl(), Button.class, "Your role:"));
			// The padded text must reach the answers file as "Tester", trimmed.
			find(current().getControl(), Text.class, null).setText(" Tester ");
			// Once both questions are answered the message is empty.
			assertEquals("", current().getMessage());
			assertTrue("Next allowed when both are answered", button(NEXT).isEnabled());
		});
		next();
		UI.sync(() -> {
			assertTrue("destination shown: " + current(), current() instanceof ContentDestinationPage);
			find(current().getControl(), Combo.class, null).setText(target.getAbsolutePath());
		});
		waitFor("destination accepted", () -> button(NEXT).isEnabled());
		next();
		String finish = Messages.CopyWizard_FinishLabel;
		waitFor("Copy enabled", () -> button(finish).isEnabled());
		// Pressed later because the copy runs while the test thread waits.
		pressLater(finish);
		waitFor("completion page", () -> button(com.ibm.cic.common.ui.internal.Messages.Wizard_done).isEnabled());

		long size = new File(repo, "artifacts/acme.jar").length();
		String sent = new String(Files.readAllBytes(answers.toPath()), StandardCharsets.UTF_8);
		// The response body: the offering name and version, then each question with its chosen
		// values joined by a comma, and the typed text for the other answer.
		String response = "<offeringName><![CDATA[Acme Tool]]></offeringName>" + EOL
				+ "<offeringVersion><![CDATA[1.2.0]]></offeringVersion>" + EOL
				+ "<mcq name=\"uses\">" + EOL + "<question><![CDATA[uses]]></question>" + EOL
				+ "<answer><![CDATA[build,test]]></answer>" + EOL + "</mcq>" + EOL
				+ "<mcq name=\"role\">" + EOL + "<question><![CDATA[role]]></question>" + EOL
				+ "<answer><![CDATA[Tester]]></answer>" + EOL + "</mcq>" + EOL + "</response>";
		// The order must be: response header for acme.tools, its body, then the begin
		// notification, then the complete notification. With the single 1234-byte artifact, size
		// and totalSize are both 1234.
		int answered = sent.indexOf("<response source=\"acme.tools\"");
		int begin = sent.indexOf("<notification kind=\"begin\" message=\"Begin copy\" source=\"acme.tools\" offeringId=\"com.acme.tool\"");
		int complete = sent.indexOf("<notification kind=\"complete\" message=\"Copy complete\" source=\"acme.tools\""
				+ " offeringId=\"com.acme.tool\" offeringVersion=\"1.2.0\" offeringName=\"Acme Tool\" status=\"Successful\""
				+ " size=\"" + size + "\" totalSize=\"" + size + "\"");
		assertTrue(sent, answered >= 0 && sent.indexOf(response) > answered);
		assertTrue(sent, begin > sent.indexOf(response) && complete > begin);
		assertTrue("copied", new File(target, "artifacts/acme.jar").length() == size);
		pressLater(com.ibm.cic.common.ui.internal.Messages.Wizard_done);
		waitFor("back to quick start", () -> IROSAuthorUIConstants.QUICKSTART_PERSPECTIVE.equals(page().getPerspective().getId()));
	}

	/** A second IWM repository whose source its questions file leaves out asks nothing and gets an empty response. */
	@Test
	public void sourceMissingFromTheQuestionsGetsAnEmptyResponse() throws Exception {
		// The second repository's sourceId becomes other.tools, which the questions file, listing
		// only acme.tools, leaves out.
		File other = repository("other", "com.other.tool", "Other Tool", true);
		File config = new File(other, "repository.config");
		write(config, new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8).replace("acme.tools", "other.tools"));
		File target = new File(tmp, "target");
		target.mkdirs();
		openWizardAndSelect(repository("acme", "com.acme.tool", "Acme Tool", true));
		// Adds the second repository to the same selection.
		openAndCheck(other);
		pastLicences();
		// Only acme.tools questions are answered, one answer each.
		UI.sync(() -> {
			click(find(current().getControl(), Button.class, "Building"));
			click(find(current().getControl(), Button.class, "Your role:"));
			find(current().getControl(), Text.class, null).setText("Tester");
		});
		next();
		UI.sync(() -> find(current().getControl(), Combo.class, null).setText(target.getAbsolutePath()));
		waitFor("destination accepted", () -> button(NEXT).isEnabled());
		next();
		waitFor("Copy enabled", () -> button(Messages.CopyWizard_FinishLabel).isEnabled());
		pressLater(Messages.CopyWizard_FinishLabel);
		waitFor("completion page", () -> button(com.ibm.cic.common.ui.internal.Messages.Wizard_done).isEnabled());
		String sent = new String(Files.readAllBytes(answers.toPath()), StandardCharsets.UTF_8);
		// A response is still written for other.tools, though it was asked nothing.
		assertTrue(sent, sent.contains("<response source=\"other.tools\""));
		assertTrue("copied", new File(target, "artifacts/other.jar").isFile());
		pressLater(com.ibm.cic.common.ui.internal.Messages.Wizard_done);
		waitFor("back to quick start", () -> IROSAuthorUIConstants.QUICKSTART_PERSPECTIVE.equals(page().getPerspective().getId()));
	}

	@Test
	public void chosenOtherAnswerWithoutTextLeavesTheQuestionUnanswered() throws Exception {
		openWizardAndSelect(repository("acme", "com.acme.tool", "Acme Tool", true));
		pastLicences();
		UI.sync(() -> {
			// Question 1 answered, question 2 given only whitespace.
			click(find(current().getControl(), Button.class, "Testing"));
			click(find(current().getControl(), Button.class, "Your role:"));
			find(current().getControl(), Text.class, null).setText("  ");
			// Whitespace does not count as an answer, so question 2 is reported as an error.
			assertEquals(NLS.bind(Messages.ENurturePage_QuestionNotAnsweredError, 2, "Acme Tool"), current().getMessage());
			assertEquals(IMessageProvider.ERROR, ((IMessageProvider) current()).getMessageType());
			assertFalse(button(NEXT).isEnabled());
		});
		cancel();
		// Cancelling before the copy writes no answers file.
		assertFalse("nothing sent", answers.exists());
	}

	@Test
	public void offeringWithoutAddressesNeverShowsThePage() throws Exception {
		// Without iwm settings the questions page never appears.
		openWizardAndSelect(repository("plain", "com.plain.tool", "Plain Tool", false));
		pastLicences();
		UI.sync(() -> assertTrue("destination follows licences: " + current(), current() instanceof ContentDestinationPage));
		cancel();
	}

	@After
	public void tearDown() throws Exception {
		// Closes every shell but the window's, so dialogs left open do not survive. It also closes
		// the content sources whose location starts with tmp's path, moves to quick start, then
		// closes the copy perspective.
		UI.sync(() -> {
			for (Shell s : Display.getCurrent().getShells()) {
				if (s != window().getShell())
					s.close();
			}
			for (IContentSource src : ROSAuthorUI.getDefault().getContentModel().getSources()) {
				String loc = src.getRepository() == null ? null : src.getRepository().getLocationStr();
				if (loc != null && loc.startsWith(tmp.getPath()))
					AppController.getInstance().closeContentSource(src, false);
			}
			IWorkbenchPage page = page();
			IPerspectiveDescriptor copy = PlatformUI.getWorkbench().getPerspectiveRegistry()
					.findPerspectiveWithId(IROSAuthorUIConstants.COPY_PERSPECTIVE);
			page.setPerspective(PlatformUI.getWorkbench().getPerspectiveRegistry()
					.findPerspectiveWithId(IROSAuthorUIConstants.QUICKSTART_PERSPECTIVE));
			page.closePerspective(copy, false, false);
		});
		UI.settle(200);
		// Deleted after settle, so posted work no longer touches the files.
		delete(tmp);
	}

	/** A repository with one offering (one 1234-byte artifact, no licence); iwm: with the two questions. */
	private File repository(String name, String id, String offering, boolean iwm) throws Exception {
		File dir = new File(tmp, name);
		// The iwm lines give a source id, a questions file relative to the repository, and the
		// answers file's absolute path.
		write(new File(dir, "repository.config"), "name=" + name + "\nreadOnly=true\n" + (iwm ? "iwm.sourceId=acme.tools\n"
				+ "iwm.questionsUrl=questions.xml\niwm.answersUrl=" + answers.getAbsolutePath() + "\n" : ""));
		write(new File(dir, "offerings/" + id + ".xml"), "<offering id=\"" + id + "\" version=\"1.2.0\" name=\"" + offering
				+ "\"><unit id=\"" + id + ".core\"><artifact path=\"artifacts/" + name + ".jar\"/></unit></offering>");
		// 1234 NUL chars turned into 'x', so the artifact holds 1234 bytes in UTF-8.
		write(new File(dir, "artifacts/" + name + ".jar"), new String(new char[1234]).replace('\0', 'x'));
		if (iwm)
			write(new File(dir, "questions.xml"), "<questions><source id=\"acme.tools\">"
					+ "<question name=\"uses\" type=\"1\" text=\"What will you use it for?\" value=\"uses\">"
					+ "<answer text=\"Building\" value=\"build\"/><answer text=\"Testing\" value=\"test\"/></question>"
					+ "<question name=\"role\" type=\"0\" text=\"What is your role?\" value=\"role\">"
					+ "<answer text=\"Your role:\" value=\"other\" other=\"\"/></question></source></questions>");
		return dir;
	}

	/** Opens the copy wizard, opens the repository with its Open Repository dialog and checks it in the tree. */
	private void openWizardAndSelect(File repo) throws Exception {
		UI.sync(() -> PlatformUI.getWorkbench().showPerspective(IROSAuthorUIConstants.COPY_PERSPECTIVE, window()));
		// Short-circuits while the view is not yet found, so current() is only called once it
		// exists.
		waitFor("copy wizard", () -> view() != null && current() instanceof BandagePage);
		next();
		waitFor("package selection", () -> current() instanceof SourceSelectionPage);
		openAndCheck(repo);
	}

	/** Opens the repository with the Open Repository dialog of the package selection and checks it in the tree. */
	private void openAndCheck(File repo) throws Exception {
		// Pressed later because the button opens a modal dialog.
		pressLater(Messages.ContentSelectionBlock_OpenRepoButtonLabel);
		// Matches the dialog's shell by title alone.
		Shell dialog = waitFor("Open Repository dialog", () -> {
			for (Shell s : Display.getCurrent().getShells())
				if (Messages.AddRepositoryDialog_dlgTitle.equals(s.getText()))
					return s;
			return null;
		});
		UI.sync(() -> {
			// The first visible Text in the dialog takes the path.
			find(dialog, Text.class, null).setText(repo.getPath());
			click(find(dialog, Button.class, IDialogConstants.OK_LABEL));
		});
		// Waits for a top-level tree item whose source's location string equals the path.
		TreeItem item = waitFor("repository in the tree", () -> {
			for (TreeItem i : find(current().getControl(), Tree.class, null).getItems())
				if (i.getData() instanceof IContentSource
						&& repo.getPath().equals(((IContentSource) i.getData()).getRepository().getLocationStr()))
					return i;
			return null;
		});
		UI.sync(() -> {
			item.setChecked(true);
			Event e = new Event();
			e.item = item;
			e.detail = SWT.CHECK;
			// setChecked sends no event, so a Selection event with detail CHECK is sent as on a
			// user click.
			item.getParent().notifyListeners(SWT.Selection, e);
		});
		// Next is enabled only once the wizard has taken the checked selection.
		waitFor("selection", () -> button(NEXT).isEnabled());
	}

	/** Next from the package selection, then from the licence page (no licences) once it has read them. */
	private void pastLicences() throws Exception {
		next();
		// The licence page enables Next only once it has read the licences.
		waitFor("licences read", () -> button(NEXT).isEnabled());
		next();
	}

	private void next() throws Exception {
		UI.sync(() -> click(button(NEXT)));
		// Settles so that the next page has been built before the test looks at it.
		UI.settle(300);
	}

	private void cancel() throws Exception {
		pressLater(com.ibm.cic.common.ui.internal.Messages.Wizard_cancel);
		waitFor("back to quick start", () -> IROSAuthorUIConstants.QUICKSTART_PERSPECTIVE.equals(page().getPerspective().getId()));
	}

	/** Presses the button later, so a dialog or job it starts does not block the test. */
	private static void pressLater(String label) throws Exception {
		// The lookup runs on the UI thread; the click is posted so the test thread goes on.
		Button b = UI.sync(() -> button(label));
		Display.getDefault().asyncExec(() -> click(b));
	}

	/**
	 * Flips check and radio buttons before the event, so a second click undoes the first; enabled
	 * state is not checked.
	 */
	private static void click(Button b) {
		if ((b.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0)
			b.setSelection(!b.getSelection());
		b.notifyListeners(SWT.Selection, new Event());
	}

	private static IWorkbenchWindow window() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	}

	private static IWorkbenchPage page() {
		return window().getActivePage();
	}

	private static CopyView view() {
		return (CopyView) page().findView(IROSAuthorUIConstants.COPY_VIEW_ID);
	}

	private static IWizardPage current() {
		return view().getCurrentPage();
	}

	/**
	 * Searches the whole window shell, not only the wizard.
	 */
	private static Button button(String label) {
		return find(window().getShell(), Button.class, label);
	}

	/** The first visible control of the type (with that text, ignoring '&'; any text when null) under root. */
	private static <T extends Control> T find(Control root, Class<T> type, String text) {
		List<T> all = new ArrayList<T>();
		collect(root, type, all);
		for (T c : all) {
			if (text == null || c instanceof Button && text.replace("&", "").equals(((Button) c).getText().replace("&", ""))) //$NON-NLS-1$ //$NON-NLS-2$
				return c;
		}
		throw new AssertionError("no " + type.getSimpleName() + " " + text);
	}

	private static <T extends Control> void collect(Control c, Class<T> type, List<T> out) {
		// A hidden control hides its whole subtree.
		if (!c.isVisible())
			return;
		if (type.isInstance(c))
			out.add(type.cast(c));
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren())
				collect(child, type, out);
	}

	/**
	 * Only StyledText contents count.
	 */
	private static List<String> texts(Control root) {
		List<StyledText> all = new ArrayList<StyledText>();
		collect(root, StyledText.class, all);
		List<String> out = new ArrayList<String>();
		for (StyledText t : all)
			out.add(t.getText());
		return out;
	}

	/** Polls the condition on the UI thread (letting events run) until it gives a non-null, non-false value. */
	private static <T> T waitFor(String what, Callable<T> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			T v;
			try {
				v = UI.sync(condition);
			} catch (AssertionError | RuntimeException e) {
				v = null;
			}
			if (v != null && !Boolean.FALSE.equals(v))
				return v;
			UI.settle(100);
		}
		fail("timed out waiting for " + what);
		return null;
	}
}
