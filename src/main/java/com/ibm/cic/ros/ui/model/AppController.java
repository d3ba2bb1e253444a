/*
 * Central singleton that opens, checks and closes repositories and content sources for the UI, and
 * reports results to registered listeners as integer-coded events. Long operations are wrapped in
 * IRunnableWithProgress classes run through a workbench window or the socket-monitor runner, and
 * most of them end by calling fireEvent. fireEvent queues dispatch on the display captured by
 * init, so init must run before any event is fired. Repositories opened or created here share one
 * working RepositoryGroup, while the PPA index lives in its own lazily created group. The content
 * model, and for the PPA source the plugin preferences, are saved after each change to the
 * sources.
 */
package com.ibm.cic.ros.ui.model;

import com.ibm.cic.author.ros.ui.Messages;
import com.ibm.cic.author.ros.ui.ROSAuthorUI;
import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.IArtifactSessionFactory;
import com.ibm.cic.common.core.artifactrepo.impl.IArtifactGet;
import com.ibm.cic.common.core.artifactrepo.impl.RepoAs;
import com.ibm.cic.common.core.downloads.RememberDownloadUserPrompts;
import com.ibm.cic.common.core.model.IFix;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.model.utils.ContentCollection;
import com.ibm.cic.common.core.pa.internal.model.SiteRepositoryConfigurator;
import com.ibm.cic.common.core.preferences.ICicPreferenceConstants;
import com.ibm.cic.common.core.repository.CicFileLocation;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.IRepositoryInfo;
import com.ibm.cic.common.core.repository.RepositoryGroup;
import com.ibm.cic.common.core.repository.RepositoryUtils;
import com.ibm.cic.common.core.repository.StatusCodes;
import com.ibm.cic.common.core.utils.UserFeedback;
import com.ibm.cic.common.core.utils.UserFeedbackProvider;
import com.ibm.cic.common.ui.internal.CicCommonUiPlugin;
import com.ibm.cic.common.ui.internal.misc.PaUserFeedbackProvider;
import com.ibm.cic.ros.ui.internal.model.ContentSelectionBasedModel;
import com.ibm.cic.ros.ui.internal.model.ContentSource;
import com.ibm.cic.ros.ui.internal.model.PPAContentSource;
import com.ibm.cic.ros.ui.internal.model.ServiceContent;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.osgi.framework.Version;

public class AppController {

	/**
	 * Event ids passed to IROSEventListener.onEvent; the hundreds digit groups them by area. For
	 * CONTENT_MODEL_UPDATED, the data fired in this class is the IContentModel.
	 */
	public final static int CONTENT_MODEL_UPDATED = 101;
	public final static int CONTENT_SECTION_CHANGED = 102;
	
	public final static int REPOSITORY_OPENED = 201;
	public final static int REPOSITORY_OPEN_FAILED = 202;
	
	// data is an IArtifact[] collected from the selected content
	public final static int CONTENT_ARTIFACTS_RESOLVED = 303;
	
	// data is an IArtifact[] with the subset of CONTENT_ARTIFACTS_RESOLVED's artifacts missing in
	// the repository
	public final static int REPO_ARTIFACTS_RESOLVED = 404;
	
	public final static int PPA_CONNECTED = 500;
	
	// event is an IRepository that represents the ppa index
	public final static int PPA_INDEX_CONNECTED = 510;
	
	public final static int ASYNCH_TRIGGER = 600;
	
	public final static int BEGIN_FETCH=701;
	public final static int FETCH_COMPLETE=702;
	public final static int SEND_NURTURE_QUESTIONS=703;

	/**
	 * Created on the first getInstance call and then reused.
	 */
	private static AppController sInst = null;
	private ArrayList fListeners = new ArrayList();
	/**
	 * Working group for every repository that this controller opens or creates; closeContentSource
	 * takes repositories out of it again.
	 */
	private RepositoryGroup fGroup = new RepositoryGroup("PUWorkingGroup"); //$NON-NLS-1$
	
	/**
	 * Set by init; fireEvent posts to this display, so it is null until init has run.
	 */
	private Display fMainDisplay;
	
	/**
	 * Created on the first connectToPPAIndexSynch call and then reused; connectToPPAIndexSynch
	 * empties it before each reconnect.
	 */
	private RepositoryGroup fPPAIndexGroup;
	private IRepository fPPAIndex;
	
	private AppController () {
		// not callable
	}
	
	/**
	 * Returns the one shared instance and creates it on the first call.
	 */
	public static AppController getInstance() {
		if (sInst == null)
			sInst = new AppController();
		return sInst;
	}
	
	public void init(IWorkbenchWindow window) {
		fMainDisplay = window.getShell().getDisplay();
	}
	
	public void addEventListener(IROSEventListener listener) {
		fListeners.add(listener);
	}
	
	public void removeListener(IROSEventListener listener) {
		fListeners.remove(listener);
	}
	
	public RepositoryGroup getGroup() {
		return fGroup;
	}
	
	/**
	 * Adds repo to the content model as a source and opens it. With an active window it opens
	 * under a progress dialog; with no window it opens directly with a null monitor. The model is
	 * then saved and listeners are notified.
	 */
	public void addRepositoryToModel(IRepository repo)
	{
		IContentModel model = ROSAuthorUI.getDefault().getContentModel();
		IContentSource src = model.addContentSource(repo);
		if (ROSAuthorUI.getActiveWorkbenchWindow() != null) {
			addSourceToModel(src, ROSAuthorUI.getActiveWorkbenchWindow());
		}
		else {
			src.open(new NullProgressMonitor());
		}
		ROSAuthorUI.getDefault().saveContentModel();
		fireEvent(CONTENT_MODEL_UPDATED, model);		
	}
	
	/**
	 * Runs OpenSource forked and cancelable in the window's progress context; exceptions are only
	 * printed.
	 */
	public void addSourceToModel(IContentSource src, IWorkbenchWindow window) {
		try {
			window.run(true, true, new OpenSource(src));
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private class EventDispatch implements Runnable
	{
		private int fId;
		private Object fData;
		
		EventDispatch(int id, Object data)
		{
			fId = id;
			fData = data;
		}
		
		public void run() {
			// A copy is iterated, so a listener may add or remove listeners from inside onEvent.
			Iterator iter = new ArrayList(fListeners).iterator();
			while (iter.hasNext()) {
				IROSEventListener listener = (IROSEventListener)iter.next();
				listener.onEvent(fId, fData);
			}
		}
	}
	
	/**
	 * asyncExec queues the dispatch, so listeners run later on the display thread, in registration
	 * order, and may touch widgets; a caller on a worker thread returns at once.
	 */
	public void fireEvent(int id, Object data) {
		fMainDisplay.asyncExec(new EventDispatch(id, data));
	}

	/**
	 * Gets a refreshed content model, opens all of its sources on the given monitor, then
	 * announces the model; done() runs even if opening throws.
	 */
	private class ModelOpen implements IRunnableWithProgress
	{
		public void run(IProgressMonitor monitor)
		{
			try {
				IContentModel model = ROSAuthorUI.getDefault().refreshContentModel();
				model.openSources(monitor);
				AppController.getInstance().fireEvent
					(AppController.CONTENT_MODEL_UPDATED, model);
			} finally  {
				monitor.done();
			}
		}
	}
	
	/**
	 * Runs ModelOpen forked through the socket-monitor runner; the window argument is not used.
	 */
	public void openContentModel(IWorkbenchWindow window)
	{
		try {
			CicCommonUiPlugin.getDefault().runWithSocketMonitor(true, new ModelOpen());
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens an existing repository at location in the working group. Returns null when the group
	 * reports that it can't add it, or when checking or adding throws.
	 */
	public IRepository synchronousOpenRepository(String location, String name)
	{
		IRepositoryInfo info = fGroup.createRepositoryInfo
			(name, null, null, 
			 new CicFileLocation(location),
			 null);
		try {
			IStatus status = fGroup.canAddExistingRepository(info, new NullProgressMonitor());
			if (status.isOK())
				return fGroup.addExistingRepository(info, false);
		}
		catch (CoreException e) {
			
		} 
		catch (IOException e) {
			
		}
		return null;
	}

	/**
	 * Drops any earlier index, then opens the PPA site URL in fPPAIndexGroup with interactive user
	 * feedback. A CoreException returns its own status and an IOException returns an ERROR status.
	 * CANCEL is returned if any credential prompt was cancelled, otherwise OK. OK also comes back
	 * when canAddExistingRepository is not OK, and fPPAIndex then stays null.
	 */
	public IStatus connectToPPAIndexSynch() {
		if (fPPAIndex != null) {
			fPPAIndexGroup.removeAllRepositories();
			fPPAIndex = null;
		}

		RememberDownloadUserPrompts rememberPrompts = new RememberDownloadUserPrompts();
		UserFeedbackProvider oldProvider = null;
		try {
			// In addition to remembering prompts, set the interactive user feedback provider
			oldProvider = UserFeedback.setProvider(new PaUserFeedbackProvider());

			if (fPPAIndexGroup == null)
				fPPAIndexGroup = new RepositoryGroup("PPAIndex"); //$NON-NLS-1$

			String siteUrl = SiteRepositoryConfigurator
					.getIbmPassportAdvantageSiteUrl();

			IRepositoryInfo info = RepositoryUtils
					.createRepInfoForExistingRepository(fPPAIndexGroup, siteUrl);
			try {
				IStatus status = fPPAIndexGroup.canAddExistingRepository(info,
						new NullProgressMonitor());
				if (status.isOK())
					fPPAIndex = fPPAIndexGroup.addExistingRepository(info, false);
			} catch (CoreException e) {
				return e.getStatus();
			} catch (IOException e) {
				return new Status(IStatus.ERROR,
						ROSAuthorUI.getBundleSymbolicName(), e
						.getLocalizedMessage(), e);
			}
			if (rememberPrompts.hasCredentialCancelations())
				return Status.CANCEL_STATUS;
		} finally {
			// Runs on every exit, the early returns included, so the remembered prompts are
			// cleared and the earlier feedback provider is restored.
			rememberPrompts.forget();
			UserFeedback.setProvider(oldProvider);
		}

		return Status.OK_STATUS;
	}
	
	/**
	 * Null until a connect succeeds, and again after a reconnect attempt that fails.
	 */
	public IRepository getPPAIndex() {
		return fPPAIndex;
	}
	
	/**
	 * Does nothing before the first connect, because the group has not been created yet.
	 */
	public void closePPAIndex() {
		if (fPPAIndexGroup != null)
			fPPAIndexGroup.removeAllRepositories();
	}
	
	/**
	 * Connects in a forked runnable. It fires PPA_INDEX_CONNECTED with fPPAIndex, which may be
	 * null, for every result except a credential cancel, so error statuses still fire the event.
	 */
	public void connectToPPAIndexSite(IWorkbenchWindow window)
	{
		try {
			CicCommonUiPlugin.getDefault().runWithSocketMonitor(true, new IRunnableWithProgress()
			{
				public void run(IProgressMonitor monitor) {
					monitor.beginTask(Messages.AppController_ConnectPPATask, 1);
					try
					{
						IStatus status = connectToPPAIndexSynch();
						if (status.getSeverity() !=  IStatus.CANCEL)
						{
							fireEvent(PPA_INDEX_CONNECTED, fPPAIndex);
						}
					}
					finally
					{
						monitor.done();
					}
				}
			});
		} catch (InvocationTargetException e) {
		} catch (InterruptedException e) {
		}
	}
	
	/**
	 * Returns the first PPAContentSource among the model's sources, or null if there is none.
	 */
	public IContentSource getPPASource(IContentModel model) {
		IContentSource[] src = model.getSources();
		for (int i=0; i<src.length; i++) {
			if (src[i] instanceof PPAContentSource) {
				return src[i];
			}
		}
		return null;
	}
	
	/**
	 * Builds the repository info against fPPAIndexGroup but adds the repository to the working
	 * group fGroup; any exception yields null.
	 */
	public IRepository synchronousConnectToPassportAdvantage()
	{
		String siteUrl = SiteRepositoryConfigurator.getIbmPassportAdvantageSiteUrl();
		IRepositoryInfo info = RepositoryUtils
		.createRepInfoForExistingRepository(fPPAIndexGroup, siteUrl);
		try {
			return fGroup.addExistingRepository(info, false);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Tries location as an existing repository, named after the location. If that yields null, it
	 * creates a new repository there with the same name, and returns null if creating throws.
	 */
	public IRepository findOrCreateRepository(String location)
	{
		IRepository ret =  synchronousOpenRepository(location, location);
		if (ret == null)
		{
			IRepositoryInfo info = RepositoryUtils.createRepInfoForNewRepository(fGroup, location);
			info.setName(location);
			try {
				return fGroup.createRepository(info);
			} catch (CoreException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * Collects the artifacts of every installable unit reachable from each selected version's
	 * offering, with one progress unit per version, then fires CONTENT_ARTIFACTS_RESOLVED with
	 * them as an array.
	 */
	private class GetArtifactsFromContent implements IRunnableWithProgress
	{
		private ContentSelectionBasedModel fSelection;
		
		GetArtifactsFromContent(ContentSelectionBasedModel model) {
			fSelection = model;
		}
					
		public void run(IProgressMonitor monitor) {
			IContentVersion vers[] = fSelection.getSelection();
			
			monitor.beginTask(Messages.AppController_getArtifacts, vers.length);
			HashMap artifacts = new HashMap();
			for (int i=0; i<vers.length; i++) {
				SubProgressMonitor sub1 = new SubProgressMonitor(monitor, 1);
				ContentCollection collection = new ContentCollection(vers[i].getOffering(), null, 2, true, sub1);
				Iterator iter = collection.iterator();
				while (iter.hasNext()) {
					Object next = iter.next();
					if (next instanceof IInstallableUnit) {
						IInstallableUnit iu = (IInstallableUnit) next;
						Collection arts = iu.getAdapterData().getArtifacts();
						Iterator artIter = arts.iterator();
						while (artIter.hasNext()) {
							IArtifact artifact = (IArtifact) artIter.next();
							// The map is keyed by the artifact key's unique string, so an artifact
							// shared by several units or versions appears once; a later one with
							// the same key replaces the earlier one.
							artifacts.put(artifact.getKey().toUniqueString(), artifact);
						}
					}
				}
				sub1.done();
			}
			// An empty selection yields a zero-length array, and it is still fired.
			IArtifact data[] = new IArtifact[artifacts.size()];
			data = (IArtifact[]) artifacts.values().toArray(data);
			artifacts.clear();
			// send back a collection of artifacts
			monitor.done();
			fireEvent(CONTENT_ARTIFACTS_RESOLVED, data);
		}
	}

	public void getArtifacts(ContentSelectionBasedModel model, IWorkbenchWindow window)
	{
		try {
			// Forked but not cancelable; the result reaches callers only through the event.
			window.run(true, false, new GetArtifactsFromContent(model));
		} catch (InvocationTargetException e1) {
			e1.printStackTrace();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Does the same traversal as GetArtifactsFromContent for a single offering, synchronously on
	 * the caller's monitor, and returns the de-duplicated values of the map.
	 */
	public Collection getOfferingArtifacts(IOffering offering, IProgressMonitor monitor) {
		HashMap artifacts = new HashMap();
		ContentCollection collection = new ContentCollection(offering, null, 2, true, monitor);
		Iterator iter = collection.iterator();
		while (iter.hasNext()) {
			Object next = iter.next();
			if (next instanceof IInstallableUnit) {
				IInstallableUnit iu = (IInstallableUnit) next;
				Collection arts = iu.getAdapterData().getArtifacts();
				Iterator artIter = arts.iterator();
				while (artIter.hasNext()) {
					IArtifact artifact = (IArtifact) artIter.next();
					artifacts.put(artifact.getKey().toUniqueString(), artifact);
				}
			}
		}

		// send back a collection of artifacts
		return artifacts.values();
	}

	/**
	 * Runs checkService for each version with one progress unit each, then fires
	 * CONTENT_MODEL_UPDATED once for the whole batch.
	 */
	private class CheckUpdates implements IRunnableWithProgress
	{
		private IContentVersion fVers[];
		
		public CheckUpdates(IContentVersion[] vers) {
			fVers = vers;
		}

		public void run(IProgressMonitor monitor) {
			monitor.beginTask(Messages.AppController_checkUpdates, fVers.length);
			for (int i=0; i<fVers.length; i++) {
				SubProgressMonitor sub = new SubProgressMonitor(monitor, 1);
				checkService(fVers[i], sub);
				sub.done();
			}
			monitor.done();
			fireEvent(CONTENT_MODEL_UPDATED, ROSAuthorUI.getDefault().getContentModel());
		}
	}

	public void checkServiceAsync(IContentVersion[] vers, IWorkbenchWindow window)
	{
		try {
			window.run(true, false, new CheckUpdates(vers));
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the semicolon-separated locations in the offering.service.repositories property and
	 * opens each one. Every update is attached to ver as ServiceContent, but only when ver is not
	 * itself service content. Every fix whose offering id and version both equal ver's is attached
	 * too. Example: the value "a;b" opens a and b and starts a task of 8 units.
	 */
	public void checkService(IContentVersion ver, IProgressMonitor monitor) 
	{
		IOfferingOrFix off = ver.getOffering();
		String serviceStr = off.getProperties().getProperty("offering.service.repositories"); //$NON-NLS-1$
		ArrayList toOpen = new ArrayList();
		if (serviceStr != null) {
			// StringTokenizer skips empty tokens, so "a;;b" yields two locations, and a missing
			// property yields none.
			StringTokenizer token = new StringTokenizer(serviceStr, ";"); //$NON-NLS-1$
			while (token.hasMoreTokens()) {
				String part = token.nextToken();
				toOpen.add(part);
			}
		}
		
		// Four units per location. An unopenable location consumes none of them, so the bar may
		// finish early.
		monitor.beginTask(Messages.bind(Messages.AppController_OpenServiceTask, ver.getDisplayString()), 4*toOpen.size());
		// now go and see what repos have updates
		Iterator iter = toOpen.iterator();
		while (iter.hasNext()) {
			String locStr = (String) iter.next();
			IRepository repo = synchronousOpenRepository(locStr, locStr);
			// Each opened location uses its 4 units as 1 for opening, 2 for updates and 1 for
			// fixes.
			if (repo != null)
			{
				ContentSource src = new ContentSource(repo);
				
				monitor.worked(1);			
				SubProgressMonitor sub1 = new SubProgressMonitor(monitor, 2);
				// get all upd and fixes
				IIdentity sourceId = off.getIdentity();
				Version sourceVer = off.getVersion();
				// find updates
				if (! (ver instanceof IServiceContent)) {
					List updates= repo.getAllUpdates(sourceId, sourceVer, sub1);
					Iterator upIter = updates.iterator();
					while (upIter.hasNext()) {
						IOffering up = (IOffering) upIter.next();
						ServiceContent update = new ServiceContent(src, up);
						ver.addServiceContent(update);
					}
				}
				SubProgressMonitor sub2 = new SubProgressMonitor(monitor, 1);
				// find fixes
				List fixes = repo.getAllFixes(sub2);
				Iterator fixIter = fixes.iterator();
				while (fixIter.hasNext()) {
					IFix fix = (IFix) fixIter.next();
					IIdentity oid = fix.getOfferingId();
					Version over = fix.getOfferingVersion();
					// A fix must match both the identity and the exact version; a fix for another
					// version of the same offering is skipped.
					if ((sourceId.equals(oid) && sourceVer.equals(over))) {
						ServiceContent modelFix = new ServiceContent(src, fix);
						ver.addServiceContent(modelFix);							
					}
				}
				sub1.done();					
				sub2.done();
			}
		}
		monitor.done();
	}
	
	/**
	 * Removes the source from the model and saves. When delete is true, this source's repository is
	 * deleted as well. Closing the Passport Advantage source also
	 * resets its preferences to their defaults.
	 */
	public IStatus closeContentSource(IContentSource source, boolean delete) {
		IContentModel model = ROSAuthorUI.getDefault().getContentModel();		
		model.removeContentSource(source);
		IRepository repo = source.getRepository();
		IStatus ret = Status.OK_STATUS;
		if (repo != null) {
			fGroup.removeRepository(repo);
			if (delete)  {
				// A throwaway group that holds only repo, so the delete acts on this repository
				// alone.
				RepositoryGroup single = new RepositoryGroup("PUDeleteGroup"); //$NON-NLS-1$
				single.addExistingRepository(repo, false);
				ret = single.delete(true);
			}
		}
		ROSAuthorUI.getDefault().saveContentModel();
		// The preferences are reset after the model is saved; refreshPPA relies on this and writes
		// the saved site back afterwards.
		if (source instanceof PPAContentSource)
		{
			// reset the Passport Advantage preferences
			Preferences prefs = ROSAuthorUI.getDefault().getPluginPreferences();
			prefs.setToDefault(ICicPreferenceConstants.PASSPORT_ADVANTAGE_ENABLED.key());
			prefs.setToDefault(ICicPreferenceConstants.PASSPORT_ADVANTAGE_SITE_ID.key());
			ROSAuthorUI.getDefault().savePluginPreferences();
		}
		
		fireEvent(CONTENT_MODEL_UPDATED, model);
		return ret;
	}
	
	public void refreshPPA(IContentSource src, IWorkbenchWindow window) {
		// remove, then reopen; the close resets the PPA preferences, so the chosen site is put back
		Preferences prefs = ROSAuthorUI.getDefault().getPluginPreferences();
		String site = prefs.getString(ICicPreferenceConstants.PASSPORT_ADVANTAGE_SITE_ID.key());
		boolean enabled = prefs.getBoolean(ICicPreferenceConstants.PASSPORT_ADVANTAGE_ENABLED.key());
		// Passing false removes the source without deleting its repository.
		closeContentSource(src, false);
		prefs.setValue(ICicPreferenceConstants.PASSPORT_ADVANTAGE_SITE_ID.key(), site);
		prefs.setValue(ICicPreferenceConstants.PASSPORT_ADVANTAGE_ENABLED.key(), enabled);
		ROSAuthorUI.getDefault().savePluginPreferences();
		try {
			// OpenSource adds src back to the model, opens it, saves the model and fires the
			// update.
			window.run(true, false, new OpenSource(src));
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds the source to the model, opens it with all 10 progress units, saves the model and fires
	 * CONTENT_MODEL_UPDATED. If opening throws, the save and the event are skipped, but
	 * monitor.done still runs.
	 */
	private class OpenSource implements IRunnableWithProgress
	{
		private IContentSource fSrc;
		
		public OpenSource(IContentSource src) {
			fSrc = src;
		}
		
		public void run(IProgressMonitor monitor) {
			monitor.beginTask(Messages.AppController_taskPkgRead, 10);
			try {
				SubProgressMonitor sub = new SubProgressMonitor(monitor, 10);
				IContentModel model = ROSAuthorUI.getDefault().getContentModel();		
				model.addContentSource(fSrc);		
				fSrc.open(sub);
				ROSAuthorUI.getDefault().saveContentModel();
				fireEvent(CONTENT_MODEL_UPDATED, model);
			} finally {
				monitor.done();
			}
		}
	}
	
	/**
	 * Checks each artifact against the repository and fires REPO_ARTIFACTS_RESOLVED with the ones
	 * found missing.
	 */
	private class GetMissingArtifacts implements IRunnableWithProgress
	{
		private IRepository fRepo;
		private IArtifact fCheck[];
		
		GetMissingArtifacts(IRepository repo, IArtifact[]toCheck) {
			fRepo = repo;
			fCheck = toCheck;
		}
		
		public void run(IProgressMonitor monitor) {
			monitor.beginTask(Messages.AppController_readArtifacts, fCheck.length);
			ArrayList missing = new ArrayList();
			IArtifactGet ag = RepoAs.IArtifactGet(fRepo);
			IArtifactSession session = 
				IArtifactSessionFactory.INSTANCE.createArtifactSession();
			// If the repository can't be viewed as IArtifactGet, nothing is checked and an empty
			// array is fired.
			if (ag != null) {
				for (int i=0; i<fCheck.length; i++) {
					SubProgressMonitor sub = new SubProgressMonitor(monitor, 1);
					IStatus stat = ag.existsArtifact(session, fCheck[i], sub);
					// Any check that is not OK counts as missing, not only an explicit
					// content-not-found.
					if (!stat.isOK() || StatusCodes.isContentNotFound(stat)) {
						missing.add(fCheck[i]);
					}
					sub.done();
				}
			}
			IArtifact data[] = new IArtifact[missing.size()];
			data = (IArtifact[])missing.toArray(data);
			missing.clear();
			
			monitor.done();
			fireEvent(REPO_ARTIFACTS_RESOLVED, data);
		}

	}
	
	/**
	 * Forked, non-cancelable run; results arrive only through the REPO_ARTIFACTS_RESOLVED event.
	 */
	public void getMissingArtifacts(IRepository repo, IArtifact[]toCheck, IWorkbenchWindow window)
	{
		try {
			window.run(true, false, new GetMissingArtifacts(repo, toCheck));
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
