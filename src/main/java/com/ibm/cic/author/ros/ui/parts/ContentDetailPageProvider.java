package com.ibm.cic.author.ros.ui.parts;

import com.ibm.cic.ros.ui.model.IContentItem;
import com.ibm.cic.ros.ui.model.IContentSource;
import com.ibm.cic.ros.ui.model.IContentVersion;

import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IDetailsPageProvider;

/**
 * Maps selected model objects to keys and keys to one shared page per kind; both methods return
 * null for anything else.
 */
public class ContentDetailPageProvider implements IDetailsPageProvider {
    private ContentRepositoryDetailPage fRepoPage;
    private ContentVersionDetailPage fVerPage;
    private ContentItemDetailPage fItemPage;

    public ContentDetailPageProvider() {
        // Constructors declare ClassNotFoundException, but it is rethrown unchecked so this
        // constructor need not declare it.
        try {
            fRepoPage = new ContentRepositoryDetailPage();
            fVerPage = new ContentVersionDetailPage();
            fItemPage = new ContentItemDetailPage();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public IDetailsPage getPage(Object key) {
        if (ContentRepositoryDetailPage.KEY.equals(key)) {
            return fRepoPage;
        } else if ("IContentVersion".equals(key)) { //$NON-NLS-1$
            return fVerPage;
        } else if (ContentItemDetailPage.KEY.equals(key)) {
            return fItemPage;
        }

        return null;
    }

    public Object getPageKey(Object object) {
        if (object instanceof IContentSource) {
            return ContentRepositoryDetailPage.KEY;
        } else if (object instanceof IContentVersion) {
            return "IContentVersion"; //$NON-NLS-1$
        } else if (object instanceof IContentItem) {
            return ContentItemDetailPage.KEY;
        }

        return null;
    }

    // Rethrows any throwable unchanged without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
