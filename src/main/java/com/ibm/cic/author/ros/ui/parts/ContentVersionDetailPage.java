package com.ibm.cic.author.ros.ui.parts;

import com.ibm.cic.author.ros.ui.Messages;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.proxy.ContentReference;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.ros.ui.model.IContentVersion;

import java.util.Properties;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Details page for a content version: id, name, version, vendor, release date, repository location
 * and type of its offering or fix.
 */
public class ContentVersionDetailPage extends BaseDetailsPage {
    private Label fId;
    private Label fName;
    private Label fVersion;
    private Label fVendor;
    private Label fReleaseDate;
    private Label fLocation;
    private Label fType;

    /** Offering properties holding the vendor (else the offering's vendor attribute) and the release date. */
    public static final String PROP_VENDOR = "offering.vendor"; //$NON-NLS-1$
    public static final String PROP_RELEASE_DATE = "offering.releaseDate"; //$NON-NLS-1$

    public static final String KEY = "IContentVersion"; //$NON-NLS-1$

    public ContentVersionDetailPage() {
        super(Messages.ContentVersionDetailPage_SectionName, IContentVersion.class);
    }

    protected void createInfoSection(Composite parent) {
        fId = createNameValueLabel(parent, Messages.ContentVersionDetailPage_IdLabel);
        fName = createNameValueLabel(parent, Messages.ContentVersionDetailPage_NameLabel);
        fVersion = createNameValueLabel(parent, Messages.ContentVersionDetailPage_VersionLabel);
        fVendor = createNameValueLabel(parent, Messages.ContentVersionDetailPage_VendorLabel);
        fReleaseDate = createNameValueLabel(parent, Messages.ContentVersionDetailPage_ReleaseDateLabel);
        fLocation = createNameValueLabel(parent, Messages.ContentVersionDetailPage_RepoLocationLabel);
        fType = createNameValueLabel(parent, Messages.ContentVersionDetailPage_TypeLabel);
    }

    protected void updateFields(Object input) {
        // A null input changes nothing, so the previous version's texts stay shown.
        if (input == null) {
            return;
        }

        IContentVersion ver = (IContentVersion) input;
        IOfferingOrFix off = ver.getOffering();
        // Every field is set, to empty text when unknown, so nothing of the previous version remains.
        String type;
        // Fix is tested first, so content that reports several kinds shows as a fix; install
        // package is the fallback.
        if (ver.isFix()) {
            type = Messages.ContentVersionDetailPage_TypeFix;
        } else if (ver.isUpdate()) {
            type = Messages.ContentVersionDetailPage_TypeUpdate;
        } else if (ver.isLicense()) {
            type = Messages.ContentVersionDetailPage_TypeLicense;
        } else {
            type = Messages.ContentVersionDetailPage_TypeInstallPackage;
        }
        fType.setText(type);
        // Without an offering, only the type and the display string are known.
        if (off == null) {
            fVersion.setText(text(ver.getDisplayString()));
            fId.setText(""); //$NON-NLS-1$
            fName.setText(""); //$NON-NLS-1$
            fVendor.setText(""); //$NON-NLS-1$
            fReleaseDate.setText(""); //$NON-NLS-1$
            fLocation.setText(""); //$NON-NLS-1$
            return;
        }
        // SWT labels reject null text, so every value goes through text() or an explicit empty
        // string.
        fId.setText(off.getIdentity() == null ? "" : text(off.getIdentity().getId())); //$NON-NLS-1$
        fName.setText(text(off.getName()));
        // A fix displays its id, so its version is the raw one; otherwise the display version,
        // followed by the raw version when they differ.
        String raw = off.getVersion() == null ? "" : off.getVersion().toString(); //$NON-NLS-1$
        String shown = ver.isFix() ? raw : text(ver.getDisplayString());
        // With display "8.5" and raw "8.5.0" this shows "8.5 (8.5.0)"; when they are equal, or the
        // raw version is empty, only the shown text appears.
        fVersion.setText(raw.length() == 0 || shown.equals(raw) ? shown : shown + " (" + raw + ")"); //$NON-NLS-1$ //$NON-NLS-2$
        Properties props = off.getProperties();
        String vendor = props == null ? null : props.getProperty(PROP_VENDOR);
        // The property wins; the reference's vendor is used only when the property is missing.
        if (vendor == null && off instanceof ContentReference) {
            vendor = ((ContentReference) off).getVendor();
        }
        fVendor.setText(text(vendor));
        fReleaseDate.setText(props == null ? "" : text(props.getProperty(PROP_RELEASE_DATE))); //$NON-NLS-1$
        IRepository repo = off.getRepository();
        // Content whose offering has no repository shows the repository of its source instead.
        if (repo == null && ver.getSource() != null) {
            repo = ver.getSource().getRepository();
        }
        fLocation.setText(repo == null ? "" : text(repo.getLocationStr())); //$NON-NLS-1$
        // Lays out the labels again so that longer texts are not clipped to their earlier size.
        fId.getParent().layout();
    }

    /**
     * Maps null to empty text, because Label.setText rejects null.
     */
    private static String text(String s) {
        return s == null ? "" : s; //$NON-NLS-1$
    }
}
