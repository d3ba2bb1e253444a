/*
 * Runs the fragment's JUnit tests inside a real workbench and turns the outcome into a process
 * exit code. start brings up the workbench. Once the window is open, postStartup hands off to a
 * runner thread that finds, runs and reports the tests, sets exitCode, writes it to a file and
 * posts the workbench close, which lets start return exitCode. A watchdog thread halts the process
 * if this never finishes.
 */
package com.ibm.cic.author.ros.ui.testrunner;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.internal.TextListener;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import com.ibm.cic.author.ros.ui.ROSWorkbenchAdvisor;

/**
 * Test runner application (com.ibm.cic.author.ros.ui.testapp, declared in the fragment's fragment.xml).
 * Runs the workbench with the application's own ROSWorkbenchAdvisor; once the window is open it runs every
 * *Test class of the fragment with JUnit 4 on a non-UI thread, prints "Tests: N passed, N failed", closes
 * the workbench and returns 0 (all passed) or 1. System properties: rcptest.include (regex on the class name),
 * rcptest.exitCodeFile, rcptest.timeoutSeconds (watchdog, default 600).
 */
public class TestApplication implements IApplication {
	private volatile int exitCode = 1; // stays 1 if the workbench never reaches postStartup

	public Object start(IApplicationContext context) throws Exception {
		// Started before the display, so a hang anywhere, even during workbench startup, still
		// ends the process.
		startWatchdog(Integer.getInteger("rcptest.timeoutSeconds", 600));
		final Display display = PlatformUI.createDisplay();
		try {
			PlatformUI.createAndRunWorkbench(display, new ROSWorkbenchAdvisor() {
				@Override
				public void postStartup() {
					super.postStartup();
					// postStartup runs on the UI thread; the tests run on another thread so the
					// display loop keeps dispatching while the tests drive the UI.
					Thread t = new Thread(() -> runTestsAndClose(display), "rcp-test-runner");
					t.setDaemon(true);
					t.start();
				}
			});
		} finally {
			display.dispose();
		}
		// Written here too, so a workbench that ends before postStartup still leaves 1 in the
		// file.
		writeExitCodeFile();
		return Integer.valueOf(exitCode);
	}

	public void stop() {
	}

	private void runTestsAndClose(Display display) {
		try {
			List<Class<?>> classes = findTestClasses();
			System.out.println("[rcp-test] running " + classes.size() + " test class(es): " + classes);
			JUnitCore core = new JUnitCore();
			// The empty overrides drop TextListener's per-test marks but keep its end summary and
			// failure traces.
			core.addListener(new TextListener(System.out) { // summary + failure traces, no progress dots
				@Override public void testStarted(Description d) { }
				@Override public void testFailure(Failure f) { }
				@Override public void testIgnored(Description d) { }
			});
			Set<Description> failed = Collections.synchronizedSet(new HashSet<>());
			core.addListener(new RunListener() {
				// One start time is enough because JUnitCore runs the tests one after another on
				// this thread.
				long t0;
				@Override public void testStarted(Description d) { t0 = System.nanoTime(); }
				@Override public void testFailure(Failure f) { failed.add(f.getDescription()); }
				@Override public void testFinished(Description d) {
					System.out.println("[rcp-test] " + (failed.contains(d) ? "FAIL " : "ok   ") + d.getClassName() + "."
							+ d.getMethodName() + " (" + (System.nanoTime() - t0) / 1_000_000 + " ms)");
				}
			});
			Result r = core.run(classes.toArray(new Class<?>[0]));
			int nFailed = r.getFailureCount();
			// Class-level failures have no method name and are not in the run count, so only
			// method failures are subtracted; e.g. 5 run, 1 failing method and 1 failing class
			// gives 4 passed, 2 failed.
			int nPassed = Math.max(0, r.getRunCount() - (int) failed.stream().filter(d -> d.getMethodName() != null).count());
			// A run with no tests counts as failed, so a wrong include pattern cannot pass.
			exitCode = (nFailed == 0 && r.getRunCount() > 0) ? 0 : 1;
			if (r.getRunCount() == 0)
				System.out.println("[rcp-test] ERROR: no tests were run");
			System.out.println("Tests: " + nPassed + " passed, " + nFailed + " failed");
		} catch (Throwable t) {
			System.out.println("[rcp-test] runner error: " + t);
			t.printStackTrace(System.out);
			exitCode = 1;
		} finally {
			System.out.flush();
			writeExitCodeFile();
			if (!display.isDisposed()) {
				// The closing is posted to the UI thread, since widgets and the workbench may only
				// be touched there; closing the workbench ends the loop in start.
				display.asyncExec(() -> {
					for (Shell s : display.getShells()) { // dialogs a failed test left open
						if (s.getParent() != null)
							s.close();
					}
					for (IWorkbenchWindow w : PlatformUI.getWorkbench().getWorkbenchWindows()) {
						for (IWorkbenchPage p : w.getPages())
							p.closeAllEditors(false);
					}
					PlatformUI.getWorkbench().close();
				});
			}
		}
	}

	/** Every public, concrete, top-level *Test class of the host bundle and its fragments. */
	private static List<Class<?>> findTestClasses() throws ClassNotFoundException {
		Bundle host = FrameworkUtil.getBundle(TestApplication.class);
		Pattern include = Pattern.compile(System.getProperty("rcptest.include", ".*"));
		List<Class<?>> out = new ArrayList<>();
		// findEntries also searches the fragments attached to the host bundle, recursively from
		// the root.
		Enumeration<URL> e = host.findEntries("/", "*Test.class", true);
		while (e != null && e.hasMoreElements()) {
			String path = e.nextElement().getPath();
			// A $ marks a nested or anonymous class, which is not run as its own test class.
			if (path.contains("$"))
				continue;
			// Entry path to class name, e.g. /a/b/FooTest.class becomes a.b.FooTest;
			// rcptest.include must match the whole name.
			String name = path.substring(1, path.length() - ".class".length()).replace('/', '.');
			if (!include.matcher(name).matches())
				continue;
			Class<?> c = host.loadClass(name);
			if (!Modifier.isAbstract(c.getModifiers()) && Modifier.isPublic(c.getModifiers()))
				out.add(c);
		}
		// Sorted by name so the run order does not depend on the bundle's entry order.
		out.sort(Comparator.comparing(Class::getName));
		return out;
	}

	private void writeExitCodeFile() {
		String f = System.getProperty("rcptest.exitCodeFile");
		if (f == null)
			return;
		try {
			Files.writeString(Paths.get(f), exitCode + "\n");
		} catch (Exception ex) {
			System.out.println("[rcp-test] cannot write " + f + ": " + ex);
		}
	}

	/** A hung UI (modal dialog, deadlock): dump the threads and halt with 124 so the build fails instead of hanging. */
	private static void startWatchdog(int seconds) {
		Thread w = new Thread(() -> {
			try {
				// Multiplied as long so large timeouts do not overflow int milliseconds.
				Thread.sleep(seconds * 1000L);
			} catch (InterruptedException ie) {
				return;
			}
			System.out.println("[rcp-test] TIMEOUT after " + seconds + " s, thread dump:");
			for (ThreadInfo ti : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true))
				System.out.print(ti);
			// The summary line keeps the normal format, so whatever reads it sees a failure.
			System.out.println("Tests: 0 passed, 1 failed");
			System.out.flush();
			// halt skips shutdown hooks, so the process ends even if shutdown itself would hang.
			Runtime.getRuntime().halt(124);
		}, "rcp-test-watchdog");
		w.setDaemon(true);
		w.start();
	}
}
