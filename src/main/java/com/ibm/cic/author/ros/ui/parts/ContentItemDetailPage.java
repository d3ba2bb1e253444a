/*
 * Shows the name of a selected content item and the description taken from its recommended
 * version's offering information. The description label wraps, so long text spans several lines
 * within the section.
 */
package com.ibm.cic.author.ros.ui.parts;

import com.ibm.cic.author.ros.ui.Messages;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.Information;
import com.ibm.cic.ros.ui.model.IContentItem;
import com.ibm.cic.ros.ui.model.IContentVersion;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ContentItemDetailPage extends BaseDetailsPage {
    Label fName;
    Label fDesc;

    public static final String KEY = "IContentItem"; //$NON-NLS-1$

    public ContentItemDetailPage() {
        super(Messages.ContentItemDetailPage_SectionName, IContentItem.class);
    }

    protected void createInfoSection(Composite parent) {
        fName = createNameValueLabel(parent, Messages.ContentItemDetailPage_NameLabel);

        Label fixed = getToolkit().createLabel(parent,
                Messages.ContentItemDetailPage_DescLabel);
        fixed.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        // SWT.WRAP lets a long description break across lines instead of widening the page.
        fDesc = getToolkit().createLabel(parent, "", SWT.WRAP);
        fDesc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
    }

    protected void updateFields(Object input) {
        if (input == null) {
            return;
        }

        // The base class only passes instances of IContentItem here, so the cast cannot fail.
        IContentItem item = (IContentItem) input;
        fName.setText(item.getDisplayString());
        // Cleared first so the previous item's description does not remain when no recommended
        // version supplies one.
        fDesc.setText(""); //$NON-NLS-1$
        IContentVersion[] vers = item.getVersions();
        // Every version is checked without stopping, so if two recommended versions both have
        // descriptions, the later one in the array is the one shown.
        for (int i = 0; i < vers.length; ++i) {
            IContentVersion v = vers[i];
            if (v.isRecommended()) {
                IOfferingOrFix off = v.getOffering();
                Information info = off.getInformation();
                if (info != null && info.getDescription() != null) {
                    fDesc.setText(info.getDescription());
                }
            }
        }

    }
}
