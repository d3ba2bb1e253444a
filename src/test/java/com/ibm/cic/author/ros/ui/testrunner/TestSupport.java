package com.ibm.cic.author.ros.ui.testrunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** What several tests need besides the UI thread: test files written and removed, and a private field read. */
public final class TestSupport {
	private TestSupport() {
	}

	/** Writes the text as UTF-8, creating the parent folders; returns the file. */
	public static File write(File f, String text) throws Exception {
		// The file needs a parent folder, since a bare name has none. mkdirs reports false when
		// the folders already exist, so its result is not checked; a real failure surfaces in the
		// write below.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** Deletes the file or the folder with all it holds. */
	public static void delete(File f) {
		// listFiles gives null for a plain file or an unreadable folder, which ends the recursion.
		// Children go first because a folder that still holds files cannot be deleted.
		File[] kids = f.listFiles();
		if (kids != null)
			for (File k : kids)
				delete(k);
		// The result is ignored, so anything that cannot be deleted is left behind silently.
		f.delete();
	}

	/** The value of the named field, declared in the object's class or a superclass. */
	public static Object field(Object o, String name) {
		// Walks from the object's own class up to Object. The first class declaring the name wins,
		// so a subclass field hides a superclass field of the same name.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				// Needed to read private fields.
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look further up
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		// Reached only when no class in the chain declares the name.
		throw new AssertionError("no field " + name);
	}
}
