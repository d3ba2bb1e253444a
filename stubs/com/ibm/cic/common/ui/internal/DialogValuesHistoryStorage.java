/* Replacement of the outside library's class, written for this project from its callers: most-recently-used values per key, kept in the dialog settings section of a class. */
package com.ibm.cic.common.ui.internal;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogSettings;

public class DialogValuesHistoryStorage {
	private final IDialogSettings fSection;
	private final int fDepth;

	private DialogValuesHistoryStorage(IDialogSettings section, int depth) {
		fSection = section;
		fDepth = Math.max(1, depth);
	}

	/** Returns the history kept in the section named after the class, created when missing. */
	public static DialogValuesHistoryStorage getInstance(Class cls, IDialogSettings settings, int depth) {
		IDialogSettings section = settings.getSection(cls.getName());
		if (section == null) {
			section = settings.addNewSection(cls.getName());
		}
		return new DialogValuesHistoryStorage(section, depth);
	}

	public String[] getValues(String key) {
		String[] values = fSection.getArray(key);
		return values == null ? new String[0] : values;
	}

	public String getMRU(String key, String defaultValue) {
		String[] values = getValues(key);
		return values.length > 0 && values[0] != null ? values[0] : defaultValue;
	}

	/** Puts the value first, drops its older copy and keeps at most depth values. */
	public void remember(String key, String value) {
		if (value == null) {
			return;
		}
		List<String> list = new ArrayList<String>();
		list.add(value);
		for (String v : getValues(key)) {
			if (list.size() >= fDepth) {
				break;
			}
			if (v != null && !v.equals(value)) {
				list.add(v);
			}
		}
		fSection.put(key, list.toArray(new String[list.size()]));
	}
}
