/*
 * Drives the application's real prompt dialogs from a JUnit test that runs beside the workbench UI
 * thread. Each test starts a flow with an asynchronous press or call, then waits for the dialog by
 * its title. It fills the dialog in and presses a button as a user would, then waits until the
 * resulting content source has opened. Every widget access goes through UI.sync, while the polling
 * loops sleep on the test thread, which leaves the display free to open the next dialog.
 * Repositories are written under a temp folder; the network cases serve them from the JDK's
 * embedded HTTP or HTTPS server on a loopback port. tearDown resets the stored credentials, the
 * nonsecure session mode and the pooled connections.
 */
package com.ibm.cic.ros.ui.internal.dialogs;

import static com.ibm.cic.author.ros.ui.testrunner.TestSupport.write;
import static com.ibm.cic.author.ros.ui.testrunner.TestSupport.field;
import static org.junit.Assert.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.*;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.net.ssl.*;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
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
import com.ibm.cic.common.downloads.CredentialStore;
import com.ibm.cic.common.downloads.NonsecureConnectionManager;
import com.ibm.cic.common.downloads.NonsecureConnectionSessionState;
import com.ibm.cic.common.ui.internal.dialogs.SSLErrorDialog;
import com.ibm.cic.ros.ui.internal.copy.CopyModel;
import com.ibm.cic.ros.ui.internal.copy.CopyWizard;
import com.ibm.cic.ros.ui.model.AppController;
import com.ibm.cic.ros.ui.model.IContentSource;
import com.ibm.cic.ros.ui.model.IContentVersion;
import com.sun.net.httpserver.*;

/** The prompts the application registered at start, answered as a user would: credentials, certificate, second disk. */
public class PromptsTest {
	private File tmp;
	/**
	 * Set by each network test so tearDown can stop it; it stays null in the disk test.
	 */
	private HttpServer server;
	/**
	 * Root composite of the copy view, read from its private field; the Open Repository and Clear
	 * buttons are searched for under it.
	 */
	private Composite view;

	@Before
	public void setUp() throws Exception {
		tmp = Files.createTempDirectory("prompts").toFile();
		// Showing the copy perspective on the UI thread creates the copy view, and its root
		// composite is then read reflectively.
		view = UI.sync(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().showPerspective(IROSAuthorUIConstants.COPY_PERSPECTIVE,
					PlatformUI.getWorkbench().getActiveWorkbenchWindow());
			return (Composite) field(page.findView(IROSAuthorUIConstants.COPY_VIEW_ID), "fRoot");
		});
		// Lets layout finish and waits until no dialog is open, so each test starts from a quiet
		// workbench; waitShell(null) fails after 30 seconds otherwise.
		UI.settle(300);
		waitShell(null);
	}

	@After
	public void tearDown() throws Exception {
		// The server is stopped with no delay before the repositories it served are closed.
		if (server != null)
			server.stop(0);
		// Closes every non-workbench shell a failing test left open, then waits until none is
		// visible.
		UI.sync(() -> {
			for (Shell s : Display.getCurrent().getShells())
				if (!s.isDisposed() && !isWindow(s))
					s.close();
		});
		waitShell(null);
		UI.sync(() -> {
			// Closes only sources whose location starts with the temp path or with a loopback http
			// or https URL on any port.
			for (IContentSource s : ROSAuthorUI.getDefault().getContentModel().getSources())
				if (String.valueOf(field(s, "fLocation")).matches("(" + tmp.getPath() + "|https?://127\\.0\\.0\\.1:).*"))
					AppController.getInstance().closeContentSource(s, false);
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().setPerspective(PlatformUI.getWorkbench()
					.getPerspectiveRegistry().findPerspectiveWithId(IROSAuthorUIConstants.QUICKSTART_PERSPECTIVE));
		});
		// These singletons outlive a test: saved credentials, the accepted-certificate mode and
		// pooled connections are reset so the next test is prompted again.
		CredentialStore.INSTANCE.removeAllCredentials();
		NonsecureConnectionSessionState.INSTANCE.setNonsecureMode(false);
		NonsecureConnectionManager.INSTANCE.dropConnections();
	}

	@Test
	public void basicAuthAsksAgainUntilRightAndClearedCredentialIsAskedAgain() throws Exception {
		File root = new File(tmp, "web");
		repository(new File(root, "repo"), "readOnly=true\n", "");
		// Accepts exactly one user and password pair; the JDK authenticator answers any other
		// request with 401, which is what brings up the password prompt.
		BasicAuthenticator auth = new BasicAuthenticator("repos") {
			public boolean checkCredentials(String user, String password) {
				return "alice".equals(user) && "secret".equals(password);
			}
		};
		// Port 0 lets the system choose a free port; the URL is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve(server, root).setAuthenticator(auth);
		String first = "http://127.0.0.1:" + server.getAddress().getPort() + "/repo";
		// The credentials page's Clear button is found by its label among all buttons under the
		// view, whether visible or not.
		Button clear = UI.sync(() -> find(view, b -> Messages.CredentialsPage_ClearButtonLabel.equals(b.getText())));
		assertFalse("nothing saved yet", UI.sync(() -> clear.isEnabled()));

		openRepository(first);
		Shell pw = waitShell("Password Required");
		// false unticks the save check box, so this answer is used but not stored.
		answer(pw, false, "alice", "wrong");
		UI.settle(300);
		// After a wrong pair the same shell must still be open; the 300 ms settle gives the failed
		// attempt time to come back.
		assertFalse("wrong password: asked again", UI.sync(() -> pw.isDisposed()));
		answer(pw, false, "alice", "secret");
		IContentSource src = waitSource(first);
		// repository() writes one offering, so exactly one content item is expected.
		assertEquals(1, src.getContentItems().length);
		assertFalse("a credential not saved enables nothing", UI.sync(() -> clear.isEnabled()));

		// closed, then another server: the password saved this time enables Clear
		UI.sync(() -> AppController.getInstance().closeContentSource(src, false));
		server.stop(0);
		// A new server on a new port gives a different host-and-port key (the form looked up at
		// the end of the test), so the prompt appears again.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve(server, root).setAuthenticator(auth);
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/repo";
		openRepository(url);
		// This time the save box is ticked, and that stored credential is what enables Clear.
		answer(waitShell("Password Required"), true, "alice", "secret");
		waitSource(url);
		assertTrue("saved credential enables Clear", UI.sync(() -> clear.isEnabled()));

		// Clear forgets it and reopens the repositories: asked again, Cancel leaves it unopened
		async(() -> clear.notifyListeners(SWT.Selection, null));
		press(waitShell(Messages.CredentialsPage_ConfirmDlgTitle), IDialogConstants.OK_ID);
		// Cancelling the re-prompt leaves the source listed but without a repository, as asserted
		// below.
		press(waitShell("Password Required"), IDialogConstants.CANCEL_ID);
		waitShell(null);
		IContentSource reopened = UI.sync(() -> source(url));
		assertNotNull(reopened);
		assertNull("cancelled: not opened", reopened.getRepository());
		// The stored entry for this server's host and port is gone after Clear.
		assertNull(CredentialStore.INSTANCE.get("site:127.0.0.1:" + server.getAddress().getPort()));
		assertFalse(UI.sync(() -> clear.isEnabled()));
	}

	@Test
	public void selfSignedCertificateIsShownAndContinuingOpens() throws Exception {
		File root = new File(tmp, "web");
		repository(new File(root, "repo"), "readOnly=true\n", "");
		File ks = new File(tmp, "server.p12");
		// Runs the JDK keytool to create a new self-signed RSA key pair for the loopback IP, valid
		// two days, in a PKCS12 file; a nonzero exit code fails the test.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "srv",
				"-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype",
				"PKCS12", "-keystore", ks.getPath(), "-storepass", "changeit").inheritIO().start();
		assertEquals(0, p.waitFor());
		KeyStore k = KeyStore.getInstance(ks, "changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(k, "changeit".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		// Only key managers are given: the server presents its own certificate and needs no trust
		// managers.
		ctx.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ctx));
		server = https;
		serve(server, root);
		String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/repo";

		openRepository(url);
		// The certificate prompt is the dialog titled with the application name; its CONTINUE
		// button accepts the certificate.
		Shell ssl = waitShell(Messages.ROS_PU_Name);
		press(ssl, SSLErrorDialog.CONTINUE);
		assertEquals(1, waitSource(url).getContentItems().length);
		// Continuing switches the connection layer into nonsecure mode for the session, and
		// tearDown switches it back off.
		assertTrue("accepted for this session", NonsecureConnectionSessionState.INSTANCE.isNonsecureMode());
	}

	@Test
	public void secondDiskIsAskedForWhenTheCopyNeedsIt() throws Exception {
		File disk1 = new File(tmp, "media/disk1"), disk2 = new File(tmp, "elsewhere/second");
		// Disk 1 holds a repository declared as a two-disk set with a set id, and the offering's
		// extra artifact is marked as being on disk 2. That file exists only in the separate
		// second folder.
		repository(disk1, "readOnly=true\ndisks=2\ndiskSetId=SET-1\n", "<artifact path=\"artifacts/b.jar\" disk=\"2\"/>");
		// Both folders carry the same label and set id with their own disk number; the test
		// expects the prompt to refuse the folder tagged disk 1.
		write(new File(disk1, "diskTag.inf"), "label=Test Disks\nsetId=SET-1\ndisk=1\n");
		write(new File(disk2, "diskTag.inf"), "label=Test Disks\nsetId=SET-1\ndisk=2\n");
		write(new File(disk2, "artifacts/b.jar"), "second disk");
		File target = new File(tmp, "target");

		openRepository(disk1.getPath());
		IContentSource src = waitSource(disk1.getPath());
		// The wizard and its copy model are private fields of the copy view, reached reflectively,
		// so the selection and target are set without the wizard pages.
		CopyWizard wizard = UI.sync(() -> (CopyWizard) field(PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getActivePage().findView(IROSAuthorUIConstants.COPY_VIEW_ID), "fWizard"));
		CopyModel model = (CopyModel) field(wizard, "fCopyModel");
		model.setSelectedContent(new IContentVersion[] { src.getContentItems()[0].getVersions()[0] });
		model.setTarget(target);
		// performFinish is queued asynchronously because the copy stops at the modal Insert Disk
		// prompt.
		async(() -> wizard.performFinish());

		Shell disk = waitShell("Insert Disk");
		answer(disk, null, disk1.getPath());
		UI.settle(200);
		assertFalse("disk 1 is not disk 2", UI.sync(() -> disk.isDisposed()));
		answer(disk, null, disk2.getPath());
		// waitSource returns only once a source at the target path has a repository and content
		// items.
		assertNotNull("the copy completed", waitSource(target.getPath()));
		assertEquals("second disk", new String(Files.readAllBytes(new File(target, "artifacts/b.jar").toPath()),
				StandardCharsets.UTF_8));
		assertTrue(new File(target, "artifacts/a.jar").isFile());
		String copied = new String(Files.readAllBytes(new File(target, "offerings/com.example.a_1.0.0.xml").toPath()),
				StandardCharsets.UTF_8);
		// The copied offering must record 11 bytes for b.jar, the length of the text "second disk"
		// written into the disk-2 file.
		assertTrue("the real size of the file from disk 2: " + copied, copied.contains("path=\"artifacts/b.jar\" size=\"11\""));
	}

	// ---- the user's side

	/** Open Repository in the copy wizard's source page, the location typed in and OK pressed. */
	private void openRepository(String location) throws Exception {
		// find throws an AssertionError if no button under the view has this label.
		Button open = UI.sync(() -> find(view, b -> Messages.ContentSelectionBlock_OpenRepoButtonLabel.equals(b.getText())));
		// Queued because the press opens the modal add-repository dialog.
		async(() -> open.notifyListeners(SWT.Selection, null));
		// null leaves the dialog's check boxes as they are.
		answer(waitShell(Messages.AddRepositoryDialog_dlgTitle), null, location);
	}

	/** Types the texts into the dialog's fields in order, sets its check boxes (unless null) and presses OK. */
	private static void answer(Shell s, Boolean check, String... texts) throws Exception {
		UI.sync(() -> {
			List<Control> l = collect(s, Text.class, new ArrayList<Control>());
			// Read-only fields are dropped so the texts line up with the editable fields in
			// widget-tree order; more texts than fields throws IndexOutOfBoundsException.
			l.removeIf(t -> !((Text) t).getEditable());
			for (int i = 0; i < texts.length; i++)
				((Text) l.get(i)).setText(texts[i]);
			// Every check box in the shell is set to the same state.
			for (Control b : collect(s, Button.class, new ArrayList<Control>()))
				if ((b.getStyle() & SWT.CHECK) != 0 && check != null)
					((Button) b).setSelection(check);
			// OK is pressed in the same UI-thread block, right after the fields are filled.
			click(s, IDialogConstants.OK_ID);
		});
	}

	/** Presses the dialog button with that id (JFace keeps the id in the button's data). */
	private static void press(Shell s, int id) throws Exception {
		UI.sync(() -> click(s, id));
	}

	private static void click(Shell s, int id) {
		// JFace stores a dialog button's id as an Integer in its widget data; when no button
		// matches, find throws an AssertionError.
		find(s, b -> Integer.valueOf(id).equals(b.getData())).notifyListeners(SWT.Selection, null);
	}

	private static Button find(Control c, Predicate<Button> p) {
		for (Control b : collect(c, Button.class, new ArrayList<Control>()))
			if (p.test((Button) b))
				return (Button) b;
		throw new AssertionError("no such button");
	}

	/**
	 * Depth-first walk, parent before children, collecting every control of the type whether
	 * visible or not.
	 */
	private static List<Control> collect(Control c, Class<?> type, List<Control> out) {
		if (type.isInstance(c))
			out.add(c);
		if (c instanceof Composite)
			for (Control k : ((Composite) c).getChildren())
				collect(k, type, out);
		return out;
	}

	private static void async(Runnable r) {
		// Queues r on the display thread and returns at once, so the test thread can go on to wait
		// for the dialog r opens.
		PlatformUI.getWorkbench().getDisplay().asyncExec(r);
	}

	private static <T> T waitFor(String what, Callable<T> c) throws Exception {
		// Polls every 50 ms for up to 30 seconds; only null means not yet, so a Boolean false
		// would be returned as a result.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			T t = UI.sync(c);
			if (t != null)
				return t;
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** The open dialog with that title (text null: wait until no dialog is open). */
	private static Shell waitShell(String text) throws Exception {
		// With a title it returns the first visible non-workbench shell with exactly that text.
		// With null it returns TRUE only when no such shell is open, and null otherwise, so
		// waitFor keeps polling.
		Object o = waitFor(text == null ? "no dialog" : text, () -> {
			for (Shell s : Display.getCurrent().getShells())
				if (!s.isDisposed() && !isWindow(s) && s.isVisible() && (text == null || text.equals(s.getText())))
					return text == null ? null : s;
			return text == null ? Boolean.TRUE : null;
		});
		// The short settle lets the dialog finish opening before its fields are touched.
		UI.settle(100);
		// The TRUE from the no-dialog case is turned into null for the caller.
		return o instanceof Shell ? (Shell) o : null;
	}

	private static boolean isWindow(Shell s) {
		// Compared by identity with each workbench window's shell; those shells are never treated
		// as dialogs.
		for (IWorkbenchWindow w : PlatformUI.getWorkbench().getWorkbenchWindows())
			if (w.getShell() == s)
				return true;
		return false;
	}

	private static IContentSource waitSource(String location) throws Exception {
		IContentSource s = waitFor("opened " + location, () -> {
			IContentSource c = source(location);
			// A source counts as opened only when it has a repository and at least one content
			// item, not merely when it is listed.
			return c != null && c.getRepository() != null && c.getContentItems().length > 0 ? c : null;
		});
		// Then waits for any dialog still open after the source opened to close.
		waitShell(null);
		return s;
	}

	private static IContentSource source(String location) {
		for (IContentSource s : ROSAuthorUI.getDefault().getContentModel().getSources())
			if (location.equals(field(s, "fLocation")))
				return s;
		return null;
	}

	private static void repository(File dir, String config, String secondArtifact) throws Exception {
		// Writes a small repository: a config with the extra lines and an offering whose unit has
		// a.jar plus the optional extra element. It also writes an index listing that offering and
		// a.jar holding the 10 bytes "first disk".
		write(new File(dir, "repository.config"), "name=Test repository\n" + config);
		write(new File(dir, "offerings/com.example.a_1.0.0.xml"), "<offering id=\"com.example.a\" version=\"1.0.0\" name=\"A\">"
				+ "<unit id=\"com.example.a.core\"><artifact path=\"artifacts/a.jar\"/>" + secondArtifact + "</unit></offering>");
		write(new File(dir, "offerings/index.txt"), "com.example.a_1.0.0.xml\n");
		write(new File(dir, "artifacts/a.jar"), "first disk");
	}

	/** Serves the files under root. */
	private static HttpContext serve(HttpServer s, File root) {
		HttpContext c = s.createContext("/", ex -> {
			// The request path is resolved under root; a missing file or a folder gets a 404 with
			// no body, which is what length -1 means.
			File f = new File(root, ex.getRequestURI().getPath());
			byte[] b = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
			ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
			if (b != null)
				ex.getResponseBody().write(b);
			ex.close();
		});
		// The caller sets the authenticator on the returned context after the server has started.
		s.start();
		return c;
	}
}
