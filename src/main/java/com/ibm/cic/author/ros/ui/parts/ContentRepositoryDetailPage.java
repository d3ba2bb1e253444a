/*
 * Shows the name, location and read-only state of a selected content repository source. The
 * location and read-only rows are filled from the source's repository when there is one and are
 * blanked otherwise.
 */
package com.ibm.cic.author.ros.ui.parts;

import com.ibm.cic.author.ros.ui.Messages;
import com.ibm.cic.ros.ui.model.IContentSource;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ContentRepositoryDetailPage extends BaseDetailsPage {
    private Label fName;
    private Label fLocation;
    private Label fReadOnly;

    public static final String KEY = "IContentSource"; //$NON-NLS-1$

    public ContentRepositoryDetailPage() {
        super(Messages.ContentRepositoryDetailPage_SectionName, IContentSource.class);
    }


    protected void createInfoSection(Composite parent) {
        fName = createNameValueLabel(parent, Messages.ContentRepositoryDetailPage_NameLabel);
        fLocation = createNameValueLabel(parent, Messages.ContentRepositoryDetailPage_LocationLabel);
        fReadOnly = createNameValueLabel(parent, Messages.ContentRepositoryDetailPage_ReadOnlyLabel);
    }

    protected void updateFields(Object input) {
        if (input == null) {
            return;
        }

        // Safe cast, since the base class filters selections to IContentSource instances.
        IContentSource src = (IContentSource) input;
        fName.setText(src.getDisplayString());
        if (src.getRepository() != null) {
            fLocation.setText(src.getRepository().getLocationStr());
            String readOnlyStr;
            // Reports Yes when the repository is not writable, and also when it is writable but
            // its status is not OK. For example, a writable repository whose status check fails
            // still shows Yes.
            if (!src.getRepository().isWritable() || !src.getRepository().getStatus(true, null).isOK()) {
                readOnlyStr = Messages.ContentRepositoryDetailPage_Yes;
            } else {
                readOnlyStr = Messages.ContentRepositoryDetailPage_No;
            }
            fReadOnly.setText(readOnlyStr);
        } else {
            // With no repository, both rows are blanked so values from a previously selected
            // source do not remain.
            fLocation.setText(""); //$NON-NLS-1$
            fReadOnly.setText(""); //$NON-NLS-1$
        }
    }
}
