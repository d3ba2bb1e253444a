/*
 * Opens a content source whose repository is found through a PPA index rather than a stored
 * location. It connects to the index, looks for the site number saved in the plugin preferences
 * among the index's sites, and registers a repository for the matching site with the application
 * group. It then reads that repository's content through the inherited readContent. Persistence is
 * switched off: fromElement ignores the node and store returns null. The user feedback provider
 * and remembered download prompts are changed only for the length of open.
 */
package com.ibm.cic.ros.ui.internal.model;

import com.ibm.cic.author.ros.ui.Messages;
import com.ibm.cic.author.ros.ui.ROSAuthorUI;
import com.ibm.cic.common.core.downloads.RememberDownloadUserPrompts;
import com.ibm.cic.common.core.pa.internal.model.Site;
import com.ibm.cic.common.core.pa.internal.model.SiteRepository;
import com.ibm.cic.common.core.pa.internal.model.SiteRepositoryConfigurator;
import com.ibm.cic.common.core.preferences.ICicPreferenceConstants;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.IRepositoryInfo;
import com.ibm.cic.common.core.repository.RepositoryUtils;
import com.ibm.cic.common.core.utils.UserFeedback;
import com.ibm.cic.common.core.utils.UserFeedbackProvider;
import com.ibm.cic.common.ui.internal.misc.PaUserFeedbackProvider;
import com.ibm.cic.ros.ui.model.AppController;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.w3c.dom.Element;

public class PPAContentSource extends ContentSource {

	/**
	 * Create a PPA content source.
	 */
	public PPAContentSource() {
		super();
	}
	
	public void fromElement(Element node) {
		// No-op for this content source.
		// PPA inventories cannot be re-created from the saved XML format.
	}

	public IStatus open(IProgressMonitor monitor) {
		this.fUnableToOpen = false;
		// Ten work units in all: 8 go to fetching the content and 2 to turning it into content
		// items.
		monitor.beginTask(Messages.PPAContentSource_OpenTaskLabel, 10);
		RememberDownloadUserPrompts rememberPrompts = new RememberDownloadUserPrompts();
		UserFeedbackProvider oldProvider = null;
		try {
			// setProvider hands back the previous provider, which the outer finally restores; if
			// this call throws, oldProvider is still null and null is restored.
			oldProvider = UserFeedback.setProvider(new PaUserFeedbackProvider());
			IStatus ppaStatus = AppController.getInstance().connectToPPAIndexSynch();
			// A failed index connection is passed straight back without setting fUnableToOpen.
			if (!ppaStatus.isOK()) {
				return ppaStatus;
			}
			
			IRepository ppaIndex = AppController.getInstance().getPPAIndex();
			if (ppaIndex == null) {
				this.fUnableToOpen = true;
				return new Status(IStatus.ERROR, ROSAuthorUI.getBundleSymbolicName(),
						Messages.PPAContentSource_errOpenFailed);
			}
			
			SiteRepository siteRepo = (SiteRepository) ppaIndex.getAdapter(SiteRepository.class);

			// query preferences
			Preferences prefs = ROSAuthorUI.getDefault().getPluginPreferences();
			String selected = prefs
					.getString(ICicPreferenceConstants.PASSPORT_ADVANTAGE_SITE_ID.key());

			// An empty or absent preference skips the lookup, so fRepo keeps any repository from
			// an earlier open; if it is null, nothing is read and OK is still returned.
			if (selected != null && selected.length() > 0) {
				// TODO I don't think we need all this code. We just need to get the repository and test it.
				@SuppressWarnings("unchecked")
				List<Site> sites = siteRepo.getSites();
				for (Iterator iter = sites.iterator(); iter.hasNext();) {
					Site s = (Site) iter.next();
					// Site numbers are compared as strings, and the break after a match means only
					// the first matching site is used.
					if (selected.equals(s.getNumber())) {
						// The repository points at the site URL, with the key built as the prefix
						// followed by the selected number, e.g. the prefix plus "123".
						IRepositoryInfo info = RepositoryUtils.createRepInfoForExistingRepository(
								AppController.getInstance().getGroup(),
								Messages.PPAContentSource_PPADisplayName,
								null,
								null,
								SiteRepositoryConfigurator.getIbmPassportAdvantageSiteUrl(), 
								SiteRepositoryConfigurator.getSiteNumberPrefix()
								+ selected);
						try {
							this.fRepo = AppController.getInstance().getGroup().addExistingRepository(info, false);
							if (this.fRepo == null) {
								this.fUnableToOpen = true;
								return new Status(IStatus.ERROR, ROSAuthorUI.getBundleSymbolicName(),
										Messages.PPAContentSource_errNoConnectPPA);
							}
						} catch (CoreException e) {
							this.fUnableToOpen = true;
							return e.getStatus();
						}
						catch (IOException e) {
							this.fUnableToOpen = true;
							return new Status(IStatus.ERROR, ROSAuthorUI.getBundleSymbolicName(),
								e.getMessage(), e);
						} finally {
							// The index is closed on every exit from this try, including both
							// error returns, but only when a matching site was found.
							AppController.getInstance().closePPAIndex();
						}
						break;
					}
				}
			}
			
			if (this.fRepo != null) {
				List/*<IContent>*/ content;
				SubProgressMonitor sub = new SubProgressMonitor(monitor, 8);
				try {
					// All content elements are read straight from the repository; readContent
					// keeps only offerings and fixes.
					content = this.fRepo.getAllContentElements(sub);
				} finally {
					sub.done();
				}
	
				SubProgressMonitor sub2 = new SubProgressMonitor(monitor,2);
				try {
					readContent(content, sub2);
				} finally {
					sub2.done();
				}
			}
		} finally {
			rememberPrompts.forget();
			UserFeedback.setProvider(oldProvider);
			monitor.done();
		}
		// OK is also returned when no site matched.
		return Status.OK_STATUS;
	}

	public Element store(Element storage) {
		// No-op for this content source.
		// PPA inventories cannot be saved into the XML format.
		return null;
	}

	public String getDisplayString() {
		// The same message is shown whatever label or location was set.
		return Messages.PPAContentSource_PPAFullDisplay;
	}
}
