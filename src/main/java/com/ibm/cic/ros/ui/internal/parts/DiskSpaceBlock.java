/*
 * Shows required and available disk space as a two-column grid of captions over values. Both
 * values start as the not-available text. updateText scales both byte counts to one shared unit,
 * then formats them with the pattern for that unit.
 */
package com.ibm.cic.ros.ui.internal.parts;

import com.ibm.cic.author.ros.ui.Messages;
import com.ibm.icu.text.DecimalFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class DiskSpaceBlock extends Composite {
	private static final String N_A = Messages.DiskSpaceBlock_NA;

	private Label requiredSpaceLbl;
	private Label availableSpaceLbl;

	public DiskSpaceBlock(Composite parent, int style) {
		super(parent, style);
		// Two columns make the four labels fill row by row, with the captions on top and their
		// values directly below.
		setLayout(new GridLayout(2, false));
		GridData data = new GridData();
		data.grabExcessHorizontalSpace = false;
		data.horizontalAlignment = SWT.LEFT;
		setLayoutData(data);
		Label requiredLbl = new Label(this, SWT.NONE);
		requiredLbl.setText(Messages.DiskSpaceBlock_required);

		Label availableLbl = new Label(this, SWT.NONE);
		availableLbl.setText(Messages.DiskSpaceBlock_available);

		requiredSpaceLbl = new Label(this, SWT.NONE);
		requiredSpaceLbl.setText(N_A);

		availableSpaceLbl = new Label(this, SWT.NONE);
		availableSpaceLbl.setText(N_A);
	}

	public void updateText(long requiredBytes, long availableBytes) {
		String[] ratioFormat = { Messages.DiskSpaceBlock_0B, Messages.DiskSpaceBlock_0KB,
				Messages.DiskSpaceBlock_0MB, Messages.DiskSpaceBlock_0GB };
		// Worked example for 5,000,000 required and 2,000,000,000 available. The first pass gives
		// 4882 and 1953125. The second gives 4 and 1907. The loop then stops because 4 is below
		// 1024, so the MB pattern shows 4 and 1907. The integer division drops the remainders, and
		// two zero inputs run through to the GB pattern.
		int format = 0;
		// Keeps dividing while each value is at least 1024 or zero, stopping at the GB pattern.
		while (format < ratioFormat.length - 1
				&& (requiredBytes >= 1024 || requiredBytes == 0) && (availableBytes >= 1024 || availableBytes == 0)) {
			requiredBytes = requiredBytes / 1024;
			availableBytes = availableBytes / 1024;
			format++;
		}
		DecimalFormat decimalFormat = new DecimalFormat(ratioFormat[format]);
		requiredSpaceLbl.setText(decimalFormat.format(requiredBytes));
		availableSpaceLbl.setText(decimalFormat.format(availableBytes));
		// Packing resizes each label to its new text, since the labels were first sized for the
		// not-available text.
		requiredSpaceLbl.pack();
		availableSpaceLbl.pack();
	}

}
