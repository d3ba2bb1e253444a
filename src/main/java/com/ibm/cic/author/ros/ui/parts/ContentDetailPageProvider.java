/*
 * Chooses which detail page to show for a selected content model object. getPageKey maps the
 * object's type to a string key, and getPage maps that key to one of three page instances. The
 * pages are created once in the constructor and reused for every selection of their type.
 */
package com.ibm.cic.author.ros.ui.parts;

import com.ibm.cic.ros.ui.model.IContentItem;
import com.ibm.cic.ros.ui.model.IContentSource;
import com.ibm.cic.ros.ui.model.IContentVersion;

import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IDetailsPageProvider;

public class ContentDetailPageProvider implements IDetailsPageProvider {
    private ContentRepositoryDetailPage fRepoPage;
    private ContentVersionDetailPage fVerPage;
    private ContentItemDetailPage fItemPage;

    public ContentDetailPageProvider() {
        fRepoPage = new ContentRepositoryDetailPage();
        fVerPage = new ContentVersionDetailPage();
        fItemPage = new ContentItemDetailPage();
    }

    public IDetailsPage getPage(Object key) {
        if (ContentRepositoryDetailPage.KEY.equals(key)) {
            return fRepoPage;
        } else if (ContentVersionDetailPage.KEY.equals(key)) {
            return fVerPage;
        } else if (ContentItemDetailPage.KEY.equals(key)) {
            return fItemPage;
        }

        // An unrecognised key gets null, so no detail page is shown.
        return null;
    }

    /**
     * The checks run in order, so an object implementing both IContentSource and IContentItem gets
     * the repository key. Any other object, including null, gets null.
     */
    public Object getPageKey(Object object) {
        if (object instanceof IContentSource) {
            return ContentRepositoryDetailPage.KEY;
        } else if (object instanceof IContentVersion) {
            return ContentVersionDetailPage.KEY;
        } else if (object instanceof IContentItem) {
            return ContentItemDetailPage.KEY;
        }

        return null;
    }
}
