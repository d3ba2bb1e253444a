package com.ibm.cic.author.ros.ui.testrunner;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/** Runs code on the UI thread and hands back its result, or rethrows its exception unchanged on the test thread. */
public final class UI {
	private UI() {
	}

	/**
	 * Lets void lambdas throw checked exceptions, which Runnable cannot.
	 */
	public interface ThrowingRunnable {
		void run() throws Exception;
	}

	/**
	 * Blocks the calling thread until the code has run on the UI thread. Returns null when the
	 * code returns null.
	 */
	public static <T> T sync(Callable<T> code) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Throwable> error = new AtomicReference<>();
		// Everything is caught inside, so nothing escapes syncExec. It is rethrown below with its
		// original type, so an AssertionError from an assert inside the code reaches JUnit as a
		// test failure.
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			try {
				result.set(code.call());
			} catch (Throwable t) {
				error.set(t);
			}
		});
		Throwable t = error.get();
		if (t instanceof Exception)
			throw (Exception) t;
		if (t instanceof Error)
			throw (Error) t;
		return result.get();
	}

	public static void sync(ThrowingRunnable code) throws Exception {
		sync(() -> {
			code.run();
			// The null only fits the Callable shape; the void overload discards it.
			return null;
		});
	}

	/** Lets the UI thread process pending events (async runnables, layouts) for about the given time. */
	public static void settle(long millis) throws Exception {
		// A millis of 0 or less runs no pass at all. Each pass drains the queue and then sleeps 20
		// ms, so 200 ms gives about ten passes, and the last may overrun by one pass.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			sync(() -> {
				// Non-null here because the code runs on the UI thread.
				Display d = Display.getCurrent();
				// readAndDispatch returns false once the queue is empty, so one call of sync
				// drains every pending event.
				while (d.readAndDispatch()) {
				}
			});
			// The sleep is on the test thread, so the UI thread stays free for work posted by
			// other threads.
			Thread.sleep(20);
		}
	}
}
