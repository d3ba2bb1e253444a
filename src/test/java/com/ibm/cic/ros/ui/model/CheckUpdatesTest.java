/*
 * Tests the search of an offering's service repositories for its updates and fixes, both through
 * the UI and directly through AppController.checkService. Each test builds repositories with repo
 * and offering from the statically imported RepositoriesTest, fed with XML snippets from update
 * and fix. Setup and teardown delegate to RepositoriesTest's start and end. The first test drives
 * the selection page tree and its Check for Updates button. The other two read versions straight
 * from a ContentSource via version and compare display strings through texts.
 */
package com.ibm.cic.ros.ui.model;

import static com.ibm.cic.ros.ui.internal.model.RepositoriesTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ibm.cic.author.ros.ui.Messages;
import com.ibm.cic.author.ros.ui.parts.ContentSelectionBlock;
import com.ibm.cic.author.ros.ui.testrunner.UI;
import com.ibm.cic.ros.ui.internal.model.ContentSource;
import com.ibm.cic.ros.ui.internal.model.RepositoriesTest;
import com.ibm.cic.ros.ui.internal.model.ServiceContent;

/** Check for updates: the service repositories an offering names are searched for its updates and fixes. */
public class CheckUpdatesTest {

	@Before
	public void start() {
		// Setup runs start on a fresh RepositoriesTest; end, statically imported from the same
		// class, undoes it after each test.
		new RepositoriesTest().start();
	}

	@After
	public void cleanUp() throws Exception {
		end();
	}

	@Test
	public void checkAddsTheUpdatesAndTheMatchingFixUnderTheVersion() throws Exception {
		File svc1 = repo("svc1", update("com.t3.gamma", "1.0.1", "1.0.0"), update("com.t3.gamma", "1.0.2", "1.0.0"));
		File svc2 = repo("svc2", fix("com.t3.gamma.fix1", "com.t3.gamma", "1.0.0"), fix("com.t3.gamma.fix2", "com.t3.gamma", "0.9.0"));
		// The service locations are joined with ';' and a path that does not exist sits between
		// the two real ones, so the check must go past a missing repository and still read svc2.
		String services = svc1.getPath() + ";" + new File(svc1.getParentFile(), "missing").getPath() + ";" + svc2.getPath();
		// Only gamma names service repositories; delta names none, which the second half of the
		// test relies on.
		File prod = repo("prod", offering("com.t3.gamma", "1.0.0", "Gamma Tool", "", "<property name='offering.service.repositories' value='"
				+ services + "'/>"), offering("com.t3.delta", "1.0.0", "Delta Tool", "", ""));
		Tree tree = openSelectionPage();
		addRepository(prod);
		String p = prod.getPath();
		waitFor("gamma shown", () -> at(tree, p, "Gamma Tool", "1.0.0"));

		pressCheck(tree, p, "Gamma Tool");
		// The lambda returns null while the version item has no children, and returns the item
		// once the check has added some.
		TreeItem v = waitFor("service content", () -> {
			TreeItem i = at(tree, p, "Gamma Tool", "1.0.0");
			return expand(i).length > 0 ? i : null;
		});
		// By default only 1.0.2, the newer of the two updates, and fix1, whose base 1.0.0 matches,
		// are shown; fix2 is based on 0.9.0.
		UI.sync(() -> assertEquals("[1.0.2, com.t3.gamma.fix1]", texts(expand(v))));
		showAll();
		// After showAll both updates appear, newest first; the R in dump marks recommended
		// entries, so 1.0.2 and fix1 are recommended and 1.0.1 is not.
		assertEquals("1.0.2 obj.update R\n1.0.1 obj.update\ncom.t3.gamma.fix1 obj.fix R\n",
				UI.sync(() -> dump(expand(at(tree, p, "Gamma Tool", "1.0.0")), "")));

		// Delta names no service repositories, so the check must add nothing, either in the tree
		// or in the model.
		pressCheck(tree, p, "Delta Tool");
		// There is no child to wait for here, so a fixed settle comes before checking that none
		// appeared.
		UI.settle(300);
		UI.sync(() -> {
			TreeItem d = at(tree, p, "Delta Tool", "1.0.0");
			assertEquals(0, expand(d).length);
			// The tree item's data is the IContentVersion itself, so the model is checked as well
			// as the view.
			assertEquals(0, ((IContentVersion) d.getData()).getServiceContent().length);
		});
	}

	@Test
	public void fixesAreKeptOnlyForTheSameOfferingIdAndVersion() throws Exception {
		// Of the five entries only f.same is a fix for gamma 1.0.0; the others differ in offering
		// id or base version, or are updates.
		File svc = repo("svc", fix("f.same", "com.t3.gamma", "1.0.0"), fix("f.otherid", "com.t3.other", "1.0.0"),
				fix("f.otherversion", "com.t3.gamma", "1.0.1"), update("com.t3.other", "1.0.1", "1.0.0"),
				update("com.t3.gamma", "0.9.1", "0.9.0"));
		IContentVersion ver = version(repo("prod", offering("com.t3.gamma", "1.0.0", "Gamma Tool", "",
				"<property name='offering.service.repositories' value='" + svc.getPath() + "'/>")));
		// checkService runs twice: the second call must not add f.same again, so the result stays
		// a single entry.
		AppController.getInstance().checkService(ver, new NullProgressMonitor());
		AppController.getInstance().checkService(ver, new NullProgressMonitor());
		assertEquals("[f.same]", texts(ver.getServiceContent()));
	}

	@Test
	public void newestIsRecommendedAndAFixOnlyWithItsVersion() throws Exception {
		IContentVersion v1 = version(repo("rec", offering("com.t3.x", "1.0.0", "X", "", ""), offering("com.t3.x", "2.0.0", "X", "", ""),
				fix("x.fix1", "com.t3.x", "1.0.0"), fix("x.fix2", "com.t3.x", "2.0.0")));
		List<String> recommended = new ArrayList<String>();
		for (IContentVersion v : v1.getParent().getVersions())
			if (v.isRecommended())
				recommended.add(v.getDisplayString());
		// Only the newest version, 2.0.0, and the fix for it are recommended; x.fix1 belongs to
		// the older 1.0.0 and is not.
		assertEquals("[2.0.0, x.fix2]", recommended.toString());

		IContentVersion base = version(repo("base", offering("com.t3.gamma", "1.0.0", "Gamma Tool", "", "")));
		// All three service entries are wrapped one by one as ServiceContent and added to the base
		// version.
		IContentVersion[] svc = version(repo("svc", update("com.t3.gamma", "1.0.2", "1.0.0"), update("com.t3.gamma", "1.0.1", "1.0.0"),
				fix("f", "com.t3.gamma", "1.0.0"))).getParent().getVersions();
		for (IContentVersion v : svc)
			base.addServiceContent(new ServiceContent(v.getSource(), v.getOffering()));
		IServiceContent[] s = base.getServiceContent();
		assertEquals("[1.0.2, 1.0.1, f]", texts(s));
		// Among the updates only the newest, 1.0.2, is recommended; the fix f on the matching base
		// is recommended as well.
		assertTrue(s[0].isRecommended() && !s[1].isRecommended() && s[2].isRecommended());
	}

	/** Selects the package's first version and presses Check for Updates. */
	private static void pressCheck(Tree tree, String... path) throws Exception {
		UI.sync(() -> {
			// The first child of the package item is its first version, which is selected before
			// the button is looked up.
			select(tree, expand(at(tree, path))[0]);
			Button b = button(find(shell(), ContentSelectionBlock.class), Messages.ContentSelectionBlock_CheckUpdatesButtonLabel);
			// The button must be enabled for the selected version, or the test fails before
			// pressing it.
			assertTrue(b.isEnabled());
			press(b);
		});
	}

	/** The first version of the repository's first package, read as the tree reads it. */
	private static IContentVersion version(File repo) {
		ContentSource src = new ContentSource(AppController.getInstance().synchronousOpenRepository(repo.getPath(), repo.getName()));
		// open must report OK; otherwise the test fails before any content is read.
		assertTrue(src.open(new NullProgressMonitor()).isOK());
		return src.getContentItems()[0].getVersions()[0];
	}

	private static String texts(Object[] items) {
		List<String> l = new ArrayList<String>();
		for (Object o : items)
			l.add(o instanceof TreeItem ? ((TreeItem) o).getText() : ((IUIItem) o).getDisplayString());
		return l.toString();
	}

	static String update(String id, String version, String base) {
		// For example, update("com.t3.gamma", "1.0.1", "1.0.0") gives offering gamma 1.0.1, named
		// Update 1.0.1, whose base is gamma 1.0.0.
		return "<offering id='" + id + "' version='" + version + "' name='Update " + version + "'><base id='" + id + "' version='" + base
				+ "'/></offering>";
	}

	static String fix(String id, String offering, String version) {
		// Every fix has version 1.0.0 and its id as its name; its base element names the offering
		// id and the offering version it applies to.
		return "<fix id='" + id + "' version='1.0.0' name='" + id + "'><base id='" + offering + "' version='" + version + "'/></fix>";
	}
}
