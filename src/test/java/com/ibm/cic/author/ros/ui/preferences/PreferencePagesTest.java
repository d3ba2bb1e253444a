/*
 * Drives the proxy and SSL preference pages the way a user would. Each check opens the preference
 * dialog on one page, sets widgets and fires their listeners, then presses OK or just closes, and
 * reopens the page to see the values shown again. It reads the flushed .prefs file for what a
 * restart would see. It opens a repository through local socket listeners to see whether
 * connections go through an HTTP proxy, a SOCKS proxy or directly. setUp opens a local repository
 * that both tests check is still open at their end, and tearDown switches both pages off.
 */
package com.ibm.cic.author.ros.ui.preferences;

import static com.ibm.cic.author.ros.ui.testrunner.TestSupport.write;
import static com.ibm.cic.author.ros.ui.testrunner.TestSupport.field;
import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ibm.cic.author.ros.ui.ROSAuthorUI;
import com.ibm.cic.author.ros.ui.testrunner.UI;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.downloads.NonsecureConnectionSessionState;
import com.ibm.cic.ros.ui.model.AppController;
import com.ibm.cic.ros.ui.model.IContentModel;
import com.ibm.cic.ros.ui.model.IContentSource;

/** File > Preferences: the proxy and SSL pages store their values, show them again, and the connections use them. */
public class PreferencePagesTest {
	private static final String PROXY = "com.ibm.cic.author.ros.ui.preferences.ProxyPreferencePage";
	private static final String SSL = "com.ibm.cic.author.ros.ui.preferences.SSLPreferencePage";
	/**
	 * Filled by listener threads and read by the test thread, hence thread-safe lists; proxied
	 * gets HTTP request lines, socks the first byte of each SOCKS connection as a decimal string.
	 */
	private final List<String> proxied = new CopyOnWriteArrayList<String>();
	private final List<String> socks = new CopyOnWriteArrayList<String>();
	private ServerSocket proxy, socksServer;
	private File local;

	private interface Page {
		void on(Object page) throws Exception;
	}

	/** A repository the user opened in the copy wizard before going to the preferences. */
	@Before
	public void setUp() throws Exception {
		// A read-only repository with one offering, which assertOpen later expects as exactly one
		// content item.
		local = Files.createTempDirectory("local").toFile();
		write(new File(local, "repository.config"), "name=Local\nreadOnly=true\n");
		write(new File(local, "offerings/a.xml"), "<offering id=\"com.example.a\" version=\"1.0.0\" name=\"A\"/>");
		UI.sync(() -> AppController.getInstance().addRepositoryToModel(
				AppController.getInstance().synchronousOpenRepository(local.getPath(), "local")));
		assertOpen();
	}

	@After
	public void tearDown() throws Exception {
		// Closes only the source whose stored location is this test's local directory, leaving
		// other sources in the model.
		UI.sync(() -> {
			for (IContentSource s : ROSAuthorUI.getDefault().getContentModel().getSources())
				if (local.getPath().equals(field(s, "fLocation")))
					AppController.getInstance().closeContentSource(s, false);
		});
		for (ServerSocket s : new ServerSocket[] { proxy, socksServer })
			if (s != null)
				s.close();
		// Both pages are switched off through OK, so later tests start with direct connections and
		// non-secure mode off.
		prefs(PROXY, true, p -> set(p, "fEnableHttp", false));
		prefs(SSL, true, p -> set(p, "useNonsecureMode", false));
	}

	@Test
	public void proxyPageStoresShowsAndAppliesHttpSocksAndOff() throws Exception {
		// one small server on this machine: an absolute URL in the request line means it came as a proxy request
		proxy = listen(proxied, true);
		socksServer = listen(socks, false);
		// The repository URL points at the HTTP listener itself, so the same server answers both
		// as a proxy and as the direct target.
		String url = "http://127.0.0.1:" + proxy.getLocalPort() + "/repo";
		String port = "" + proxy.getLocalPort(), socksPort = "" + socksServer.getLocalPort();

		// HTTP proxy: shown again, kept for the next start, used by the next connection
		prefs(PROXY, true, p -> {
			set(p, "fEnableHttp", true);
			set(p, "fHttpProxyHost", "127.0.0.1");
			set(p, "fHttpProxyPort", port);
		});
		prefs(PROXY, false, p -> {
			assertEquals(true, get(p, "fEnableHttp"));
			assertEquals(false, get(p, "fEnableHttpSOCKS"));
			assertEquals("127.0.0.1", get(p, "fHttpProxyHost"));
			assertEquals(port, get(p, "fHttpProxyPort"));
		});
		assertStored("true", "false", port);
		IRepository r = AppController.getInstance().synchronousOpenRepository(url, "proxied");
		assertNotNull("opened through the proxy", r);
		AppController.getInstance().getGroup().removeRepository(r);
		assertTrue(proxied.toString(), proxied.contains("GET " + url + "/repository.config HTTP/1.1"));

		// SOCKS
		prefs(PROXY, true, p -> {
			set(p, "fEnableHttpSOCKS", true);
			set(p, "fHttpSOCKSHost", "127.0.0.1");
			set(p, "fHttpSOCKSPort", socksPort);
		});
		prefs(PROXY, false, p -> {
			assertEquals(true, get(p, "fEnableHttpSOCKS"));
			assertEquals("127.0.0.1", get(p, "fHttpSOCKSHost"));
			assertEquals(socksPort, get(p, "fHttpSOCKSPort"));
		});
		assertStored("true", "true", socksPort);
		// The SOCKS listener reads one byte and closes the socket, so the open must fail; the
		// recorded byte is the protocol version the client sent first.
		assertNull("the SOCKS listener answers nothing", AppController.getInstance().synchronousOpenRepository(url, "proxied"));
		assertTrue("SOCKS greeting " + socks, socks.contains("5") || socks.contains("4"));

		// off: direct connection
		prefs(PROXY, true, p -> set(p, "fEnableHttp", false));
		prefs(PROXY, false, p -> assertEquals(false, get(p, "fEnableHttp")));
		assertEquals("false", stored().getProperty("proxy.http.enabled"));
		r = AppController.getInstance().synchronousOpenRepository(url, "proxied");
		assertNotNull("opened directly", r);
		AppController.getInstance().getGroup().removeRepository(r);
		// Direct, the request line holds only the path, which shows the proxy setting is no longer
		// applied.
		assertTrue(proxied.toString(), proxied.contains("GET /repo/repository.config HTTP/1.1"));
		assertOpen();
	}

	@Test
	public void sslPageSessionOnlyIsNotStoredPermanentIs() throws Exception {
		// Session-only: the session state turns non-secure, while the stored key stays false or
		// absent, and absent reads as false through the default.
		prefs(SSL, true, p -> {
			set(p, "useNonsecureMode", true);
			set(p, "sessionOnly", true);
		});
		prefs(SSL, false, p -> {
			assertEquals(true, get(p, "useNonsecureMode"));
			assertEquals(true, get(p, "sessionOnly"));
		});
		assertTrue(NonsecureConnectionSessionState.INSTANCE.isNonsecureMode());
		assertEquals("not kept for the next start", "false", stored().getProperty("ssl.nonsecureMode", "false"));

		prefs(SSL, true, p -> set(p, "permanent", true));
		prefs(SSL, false, p -> assertEquals(true, get(p, "permanent")));
		// Choosing permanent moves the setting from the session state into the stored preferences,
		// so the session flag reads false.
		assertFalse(NonsecureConnectionSessionState.INSTANCE.isNonsecureMode());
		assertEquals("kept for the next start", "true", stored().getProperty("ssl.nonsecureMode"));

		prefs(SSL, true, p -> set(p, "useNonsecureMode", false));
		prefs(SSL, false, p -> assertEquals(false, get(p, "useNonsecureMode")));
		assertEquals("false", stored().getProperty("ssl.nonsecureMode", "false"));
		assertOpen();
	}

	// ---- helpers

	/** After OK the wizard's repository is open again in the current model and the application's group. */
	private void assertOpen() throws Exception {
		UI.settle(200);
		IContentModel model = ROSAuthorUI.getDefault().getContentModel();
		assertNotNull("the content model is there after OK", model);
		for (IContentSource s : model.getSources())
			if (s.getRepository() != null && local.getPath().equals(s.getRepository().getLocationStr())) {
				assertEquals(1, s.getContentItems().length);
				assertTrue(AppController.getInstance().getGroup().getRepositories().contains(s.getRepository()));
				return;
			}
		throw new AssertionError("not open: " + local);
	}

	private static void assertStored(String enabled, String useSocks, String port) throws Exception {
		Properties p = stored();
		assertEquals(enabled, p.getProperty("proxy.http.enabled"));
		assertEquals(useSocks, p.getProperty("proxy.http.useSocks"));
		assertEquals("127.0.0.1", p.getProperty("proxy.http.host"));
		assertEquals(port, p.getProperty("proxy.http.port"));
	}

	/** The plug-in's flushed preference file in the workspace, as the next start reads it. */
	private static Properties stored() throws Exception {
		Properties p = new Properties();
		// Built from the workspace instance location and the bundle's symbolic name; a missing
		// file gives empty properties, so the getProperty defaults apply.
		File f = new File(new File(Platform.getInstanceLocation().getURL().toURI()),
				".metadata/.plugins/org.eclipse.core.runtime/.settings/" + ROSAuthorUI.getBundleSymbolicName() + ".prefs");
		if (f.isFile())
			try (InputStream in = Files.newInputStream(f.toPath())) {
				p.load(in);
			}
		return p;
	}

	/** File > Preferences on that page (made from plugin.xml, as the workbench does); then OK, or closed unchanged. */
	private static void prefs(String pageId, boolean ok, Page page) throws Exception {
		UI.sync(() -> {
			PreferenceDialog d = PreferencesUtil.createPreferenceDialogOn(
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), pageId, null, null);
			// Without this, open would run a modal loop until the dialog closed, and the page body
			// could not run inside it.
			d.setBlockOnOpen(false);
			d.open();
			try {
				page.on(d.getSelectedPage());
				if (ok) {
					// Firing the OK button's selection event runs the pages' OK handling as a
					// click would; OK must be enabled, meaning the page accepted the values.
					Button b = find(d.getShell(), IDialogConstants.OK_ID);
					assertTrue("OK enabled", b.isEnabled());
					b.notifyListeners(SWT.Selection, null);
				}
			} finally {
				// Closes the dialog without OK when ok is false or the page body threw.
				if (d.getShell() != null && !d.getShell().isDisposed())
					d.close();
			}
		});
	}

	/** Types into a field, or clicks a check box or radio button (with its listeners). */
	private static void set(Object page, String name, Object value) {
		Object w = field(page, name);
		if (w instanceof Text) {
			((Text) w).setText((String) value);
			return;
		}
		Button b = (Button) w;
		// SWT does not unselect sibling radio buttons when one is selected in code, so every radio
		// button in the same parent is cleared first.
		if ((b.getStyle() & SWT.RADIO) != 0)
			for (Control c : b.getParent().getChildren())
				if (c instanceof Button && (c.getStyle() & SWT.RADIO) != 0)
					((Button) c).setSelection(false);
		b.setSelection((Boolean) value);
		// setSelection fires no event, so the selection listeners are called by hand, as a user
		// click would call them.
		b.notifyListeners(SWT.Selection, null);
	}

	private static Object get(Object page, String name) {
		Object w = field(page, name);
		return w instanceof Text ? ((Text) w).getText() : (Object) ((Button) w).getSelection();
	}

	private static Button find(Control c, int id) {
		// JFace dialogs keep a button's id as Integer data on the button, which this depth-first
		// search matches.
		if (c instanceof Button && Integer.valueOf(id).equals(c.getData()))
			return (Button) c;
		if (c instanceof Composite)
			for (Control k : ((Composite) c).getChildren()) {
				Button b = find(k, id);
				if (b != null)
					return b;
			}
		return null;
	}

	/** Records what reaches it: http: the request line (answered with a repository.config), else the first byte (SOCKS version). */
	private static ServerSocket listen(List<String> seen, boolean http) throws Exception {
		// Port 0 lets the system pick a free port, read back through getLocalPort; the socket is
		// bound to the loopback address only.
		ServerSocket ss = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			// Runs until tearDown closes the socket; accept then throws, the catch swallows it,
			// and the loop condition ends the thread.
			while (!ss.isClosed())
				try (Socket s = ss.accept()) {
					// ISO-8859-1 maps each char to one byte, so body.length() is also the
					// Content-Length byte count, e.g. 27 for the repository.config body.
					BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
					if (!http) {
						seen.add("" + r.read());
						continue;
					}
					String line = r.readLine();
					seen.add(line);
					while (r.readLine().length() > 0) {
						// headers
					}
					// Only a request for repository.config gets 200 with a small config; any other
					// path gets an empty 404.
					String body = line.contains("/repository.config ") ? "name=Proxied\nreadOnly=true\n" : "";
					s.getOutputStream().write(((body.isEmpty() ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK") + "\r\nContent-Length: "
							+ body.length() + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1));
				} catch (Exception e) {
					// closed
				}
		}, "test proxy");
		t.setDaemon(true);
		t.start();
		return ss;
	}
}
