package com.ibm.cic.ros.ui.internal.model;

import com.ibm.cic.author.ros.ui.Messages;
import com.ibm.cic.author.ros.ui.ROSAuthorUI;
import com.ibm.cic.common.core.downloads.RememberDownloadUserPrompts;
import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.UpdateOfferingUtils;
import com.ibm.cic.ros.ui.model.AppController;
import com.ibm.cic.ros.ui.model.IContentItem;
import com.ibm.cic.ros.ui.model.IContentSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.w3c.dom.Element;

/**
 * The usual concrete content source. This type represents all sources
 * except for PPA, which does not have a location.
 */
public class ContentSource implements IContentSource {

	private static final String ATTR_LOC = "location"; //$NON-NLS-1$
	private static final String ATTR_LABEL = "label"; //$NON-NLS-1$

	/**
	 * Display label; may be null, in which case the location is shown and no label attribute is
	 * stored.
	 */
	protected String fLabel;
	protected String fLocation;
	protected boolean fService;
	protected boolean fWrite;

	protected IRepository fRepo;
	protected boolean fUnableToOpen;
	/**
	 * Holds one ContentItem per distinct offering; rebuilt from scratch on each read.
	 */
	protected ArrayList fContentItems = new ArrayList();

	/**
	 * Create a new content source.
	 */
	public ContentSource(){}

	/**
	 * Takes location and label from an already open repository, so open() will not reopen it.
	 */
	public ContentSource(IRepository repo) {
		this();
		this.fRepo = repo;

		this.fLocation = this.fRepo.getLocationStr();
		this.fLabel = this.fRepo.getName();
	}

	/* (non-Javadoc)
	 * Method declared on IPersistable.
	 */
	public void fromElement(Element node) {
		// A missing attribute yields an empty string: read it back as no label, so the location is shown.
		this.fLocation = node.getAttribute(ATTR_LOC);
		this.fLabel = node.hasAttribute(ATTR_LABEL) ? node.getAttribute(ATTR_LABEL) : null;
	}

	/* (non-Javadoc)
	 * Method declared on IPersistable.
 	 */
	public Element store(Element storage) {
		if (this.fLabel != null)
			storage.setAttribute(ATTR_LABEL,this.fLabel);

		storage.setAttribute(ATTR_LOC,this.fLocation);
		return storage;
	}

	/* (non-Javadoc)
	 * Method declared on IPersistable.
 	 */
	public String getDisplayString() {
		if (this.fLabel == null) return this.fLocation;
		return this.fLabel;
	}

	/**
	 * Returns the list of content items associated with this inventory.
	 *
	 * @see com.ibm.cic.ros.ui.model.IContentSource#getContentItems()
	 */
	public IContentItem[] getContentItems() {
		IContentItem[] ret = new IContentItem[this.fContentItems.size()];
		ret = (IContentItem[]) this.fContentItems.toArray(ret);
		return ret;
	}

	/**
	 * Returns whether this inventory describes a service group.
	 *
	 * @return true for a service content source
	 * @see com.ibm.cic.ros.ui.model.IContentSource#isService()
	 */
	public boolean isService() {
		return this.fService;
	}

	/**
	 * Sets whether this inventory describes a service group.
	 *
	 * @param isService
	 * @see com.ibm.cic.ros.ui.model.IContentSource#setService(boolean)
	 */
	public void setService(boolean isService) {
		this.fService = isService;
	}

	/**
	 * Returns whether this inventory is writeable.
	 *
	 * @return true if this inventory can be written to
	 * @see com.ibm.cic.ros.ui.model.IContentSource#isWriteable()
	 */
	public boolean isWriteable() {
		if (this.fRepo != null)
			return this.fRepo.isWritable();

		//TODO: If we're not writable, remove all the mechanisms that allow users to
		//They should be greyed out or otherwise disabled, but be visible.
		return false;
	}

	/**
	 * Merges the offering into the first existing item that equals it, adding it as another
	 * version; otherwise starts a new item. The search is linear, so reading n offerings costs up
	 * to n squared comparisons.
	 */
	private IContentItem addContent(IOfferingOrFix offering) {
		IContentItem item;
		// TODO: we should change this, since we now are getting the complete
		// list of all offerings and updates to process.
		for (Iterator iter = this.fContentItems.iterator(); iter.hasNext();) {
			item = (IContentItem) iter.next();
			if (item.equals(offering)) {
				item.addVersion(offering);
				return item;
			}
		}
		ContentItem newItem = new ContentItem(offering, this);
		newItem.addVersion(offering);
		this.fContentItems.add(newItem);
		return newItem;
	}

	/**
	 * Attempts to open this content source. This will open the repository
	 * if it is not already open, and it will read in all of the content
	 * metadata.
	 *
	 * @param monitor
	 * @return a status indicating the problem if the content source could
	 * not be opened, or which indicates success.
	 */
	public IStatus open(IProgressMonitor monitor) {
		// Cleared on every attempt so an earlier failure does not stick after a later success.
		this.fUnableToOpen = false;
		monitor.beginTask(Messages.ContentSource_taskOpening, 10);
		// Download prompt answers are remembered for the duration of this open and forgotten in
		// the finally block, even on early return.
		RememberDownloadUserPrompts rememberPrompts = new RememberDownloadUserPrompts();
		try {
			// Only a source restored from XML lacks a repository; one built from a repository
			// skips this.
			if (this.fRepo == null) {
				// Need to open this repository
				//  TODO: This is somewhat awkward, since the repository itself must eventually
				// be opened as well -- we open this one to find out if we can connect, and then
				// Throw it away.
				this.fRepo = AppController.getInstance().synchronousOpenRepository(this.fLocation, getDisplayString());
				if (this.fRepo == null) {
					this.fUnableToOpen = true;
					return new Status(IStatus.ERROR, ROSAuthorUI.getBundleSymbolicName(),
							Messages.bind(Messages.ContentSource_errOpenFail, this.fLocation));
				}
			}

			// The 10 ticks are split 8 for querying the repository and 2 for building items.
			SubProgressMonitor sub = new SubProgressMonitor(monitor, 8);
			List/*<IContent>*/ content = UpdateOfferingUtils.getAllOfferingsUpdatesAndFixes(this.fRepo, sub);

			SubProgressMonitor sub2 = new SubProgressMonitor(monitor,2);
			readContent(content, sub2);
		} finally {
			rememberPrompts.forget();
			monitor.done();
		}
		return new Status(IStatus.OK, ROSAuthorUI.getBundleSymbolicName(), ""); //$NON-NLS-1$
	}

	protected void readContent(List/*<IContent>*/ content, IProgressMonitor monitor) {
		// Clearing first means reopening replaces the items instead of adding duplicate versions.
		this.fContentItems.clear();
		monitor.beginTask(Messages.ContentSource_taskReading, content.size());
		try {
			for (Iterator iter = content.iterator(); iter.hasNext();) {
				IContent next = (IContent)iter.next();
				// Other content kinds are counted in the task size but skipped, and no worked
				// ticks are reported.
				if (next instanceof IOfferingOrFix) {
					addContent((IOfferingOrFix)next);
				}
			}
		} finally {
			monitor.done();
		}
	}

	/* (non-Javadoc)
	 * Method declared on IContentSource.
	 */
	public IRepository getRepository() {
		return this.fRepo;
	}

	/** see if there are any contents
	 * @return true if there are contents
	 */
	public boolean hasChildren() {
		if (this.fContentItems.size() > 0) return true;
		return false;
	}

	/**
	 * Two sources with repositories compare by repository; otherwise identity is used. hashCode is
	 * not overridden to match.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof IContentSource) {
			IContentSource other = (IContentSource)obj;
			if (this.fRepo != null && other.getRepository() != null)
				return this.fRepo.equals(other.getRepository());
		}

		return super.equals(obj);
	}

}
