/* Replacement of the outside library's class, written for this project from its callers: a licence page listing the offerings with licences, each text, and accept/decline radios. */
package com.ibm.cic.common.ui.internal.wizardry;

import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.ui.internal.Messages;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class BaseEclipseStyleLicensePage extends AbstractCicWizardPage {
	/** Offering label -> licence text, in selection order; only offerings that have a licence. */
	protected Map<String, String> licenses;

	protected LicensePart licensePart;

	private final boolean fShowList;

	/** showList: list the offerings beside the text (otherwise only the text of the chosen one). */
	public BaseEclipseStyleLicensePage(FormToolkit toolkit, boolean showList) {
		super("LicensePage", toolkit, Messages.LicensePage_title, Messages.LicensePage_desc); //$NON-NLS-1$
		fShowList = showList;
	}

	public void createControl(Composite parent) {
		licensePart = new LicensePart(parent);
		setControl(licensePart.getControl());
		setPageComplete(false);
	}

	/** Reads each content's licence text (may block; safe off the UI thread). */
	protected Map<String, String> fetchLicenses(IOfferingOrFix[] contents) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; contents != null && i < contents.length; i++) {
			String text = contents[i] == null ? null : contents[i].getLicenseText();
			if (text != null && text.trim().length() > 0) {
				map.put(contents[i].getName() + " " + contents[i].getVersion(), text); //$NON-NLS-1$
			}
		}
		return map;
	}

	/** Shows the current licenses (UI thread). */
	protected void refreshLicenses() {
		if (licensePart != null) {
			licensePart.setLicenses(licenses);
		}
	}

	protected void setFocus() {
		if (licensePart != null) {
			licensePart.getControl().setFocus();
		}
	}

	/** Skipped when the licences were read and there are none. */
	public boolean shouldSkip() {
		return licenses != null && licenses.isEmpty();
	}

	/** The list, the text and the accept/decline radios; accepting completes the page. */
	protected class LicensePart {
		private final Composite fMain;
		private final List fList;
		private final Text fText;
		private final Button fAccept;
		private final Button fDecline;
		private final ArrayList<String> fTexts = new ArrayList<String>();

		LicensePart(Composite parent) {
			fMain = toolkit.createComposite(parent);
			fMain.setLayout(new GridLayout(1, false));
			SashForm sash = new SashForm(fMain, SWT.HORIZONTAL);
			sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			toolkit.adapt(sash);
			fList = new List(sash, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
			fText = new Text(sash, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.READ_ONLY);
			sash.setWeights(new int[] { 30, 70 });
			if (!fShowList) {
				sash.setMaximizedControl(fText);
			}
			fList.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					showText(fList.getSelectionIndex());
				}
			});
			fAccept = toolkit.createButton(fMain, Messages.LicensePage_accept, SWT.RADIO);
			fDecline = toolkit.createButton(fMain, Messages.LicensePage_decline, SWT.RADIO);
			SelectionAdapter choice = new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					setPageComplete(fAccept.getSelection());
				}
			};
			fAccept.addSelectionListener(choice);
			fDecline.addSelectionListener(choice);
			Label filler = toolkit.createLabel(fMain, ""); //$NON-NLS-1$
			filler.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			resetButtons();
		}

		public Control getControl() {
			return fMain;
		}

		/** Back to "not accepted". */
		public void resetButtons() {
			fAccept.setSelection(false);
			fDecline.setSelection(true);
			setPageComplete(false);
		}

		void setLicenses(Map<String, String> map) {
			fList.removeAll();
			fTexts.clear();
			if (map != null) {
				for (Map.Entry<String, String> e : map.entrySet()) {
					fList.add(e.getKey());
					fTexts.add(e.getValue());
				}
			}
			boolean none = fTexts.isEmpty();
			fAccept.setEnabled(!none);
			fDecline.setEnabled(!none);
			if (none) {
				fDecline.setSelection(false);
				fText.setText(Messages.LicensePage_none);
				setPageComplete(map != null);
			} else {
				fList.select(0);
				showText(0);
			}
		}

		private void showText(int index) {
			fText.setText(index >= 0 && index < fTexts.size() ? fTexts.get(index) : ""); //$NON-NLS-1$
		}
	}
}
