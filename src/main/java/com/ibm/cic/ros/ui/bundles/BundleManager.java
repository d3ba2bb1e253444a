/*
 * Installs agent bundles carried by offerings or fixes into the running OSGi framework, and later
 * uninstalls them. An installable unit qualifies when its Eclipse adapter data holds agent-bundle
 * data and its selection expression names the OfferingLicense selector. Each artifact of such a
 * unit is fetched from the offering's repository into a temporary jar and installed from a stream
 * over that file. Installed bundles are kept in a map keyed by artifact key, which loading and
 * unloading share and which stops the same artifact being installed twice. After a load or unload
 * pass, the bundles touched are handed to the package admin, and the call blocks until the
 * framework reports that the refresh has finished.
 */
package com.ibm.cic.ros.ui.bundles;

import com.ibm.cic.author.ros.ui.Messages;
import com.ibm.cic.author.ros.ui.ROSAuthorUI;
import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.IArtifactSessionFactory;
import com.ibm.cic.common.core.artifactrepo.impl.RepoAs;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.ISelectionExpression;
import com.ibm.cic.common.core.model.adapterdata.IAdapterData;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.model.internal.NLS;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.utils.MultiStatus;
import com.ibm.cic.common.eclipseAdapterData.EclipseAdapterData;
import com.ibm.cic.common.eclipseAdapterData.EclipseAgentBundleData;
import com.ibm.cic.common.ui.internal.CicCommonUiPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;

public class BundleManager 
	{
	/**
	 * Single shared instance, created lazily by the first getInstance call.
	 */
	private static BundleManager INSTANCE = null;
	/**
	 * Maps each artifact key to the bundle installed from it. Loading fills it and checks it to
	 * skip keys already installed; unloadAgentBundles empties it.
	 */
	private Map artifactKeyToBundle = new HashMap();
	/**
	 * Bundles installed during the current public loadAgentBundles call, gathered so that only
	 * they are refreshed; that call clears the list when it ends.
	 */
	private Collection justLoadedBundles = new LinkedList();

	/**
	 * Returns the one instance, creating it on the first call.
	 */
	public static BundleManager getInstance()
		{
		if(INSTANCE == null)
			{
			INSTANCE = new BundleManager();
			}

		return INSTANCE;
		}

	private BundleManager()
		{
		super();
		}

	/**
	 * Context of the author UI plugin, used both to install bundles and to reach the package admin
	 * service.
	 */
	private BundleContext getBundleContext()
		{
		return ROSAuthorUI.getDefault().getBundleContext();
		}

	/**
	 * Installs the agent bundles of one offering or fix. Returns OK, or the status of the last
	 * artifact download that failed; an exception for one artifact is logged and leaves the result
	 * unchanged. Each bundle installed here is recorded in both the key map and the just-loaded
	 * list.
	 */
	private IStatus loadAgentBundles(final IOfferingOrFix offeringOrFix)
		{
		IStatus returnStatus = Status.OK_STATUS;

		// One artifact session serves every download for this offering and is closed after the
		// loop.
		IArtifactSession session = IArtifactSessionFactory.INSTANCE.createArtifactSession();
		Iterator it = offeringOrFix.getInstallableUnits().iterator();
		while(it.hasNext())
			{
			IInstallableUnit iu = (IInstallableUnit) it.next();
			IAdapterData adapterData = iu.getAdapterData();
			if(adapterData instanceof EclipseAdapterData && isAgentBundle((EclipseAdapterData) adapterData))
				{
				ISelectionExpression exp = iu.getExpression();
				final ArrayList selectors = new ArrayList();

				// The context only records each selector id met during evaluation; the selector
				// value is ignored.
				exp.evaluate(new ISelectionExpression.EvaluationContext() 
					{
					public boolean canEvaluatePredefineds()
						{
						return true;
						}

					public IStatus evaluate(String selIdStr, String selValStr)
						{
						selectors.add(selIdStr);
						return Status.OK_STATUS;
						}

					public boolean mustIgnoreBundles() 
						{
						return false;
						}
					});

				// only add agent bundles whose installable unit is selected by OfferingLicense
				if(selectors.contains("OfferingLicense")) //$NON-NLS-1$
					{
					Iterator it2 = adapterData.getArtifacts().iterator();
					while(it2.hasNext())
						{
						File tempFile = null;
						try
							{
							IArtifact artifact = (IArtifact) it2.next();
							String artifactKeyID = artifact.getKey().getId().getId();

							// An artifact installed by an earlier call is skipped, so loading the
							// same offering again installs nothing twice.
							if(artifactKeyToBundle.containsKey(artifact.getKey()))
								{
								continue;
								}

							// The artifact is copied to a temp jar named after its key id, and the
							// bundle is installed from that file with the key id as its location.
							tempFile = FileUtil.createTempFile(artifactKeyID, ".jar"); //$NON-NLS-1$
							IPath tempPath = new Path(tempFile.getAbsolutePath());
							IStatus fileStatus = RepoAs.IArtifactGet(offeringOrFix.getRepository()).getArtifactFile(session, artifact, tempPath, new NullProgressMonitor());
							if(fileStatus.isOK())
								{
								FileInputStream fin = new FileInputStream(tempFile);
								Bundle installedBundle = getBundleContext().installBundle(artifactKeyID, fin);
								try	
									{
									fin.close();
									}
								catch (IOException e) {/*ignore*/}
								fin = null;
							
								artifactKeyToBundle.put(artifact.getKey(), installedBundle);
								justLoadedBundles.add(installedBundle);
								}
							else
								{
								// A failed download does not stop the loop; its status becomes the
								// result, and a later failure overwrites an earlier one.
								returnStatus = fileStatus;
								}
							
							// The temp file is removed whether or not the download succeeded,
							// because the bundle has already been installed from its stream.
							tempFile.delete();
							tempFile = null;
							} 
						catch (Exception e)
							{
							CicCommonUiPlugin.logException(e, false);
							}
						}
					}

				selectors.clear();
				}
			}
		
		session.close();
		session = null;

		return returnStatus;
		}

	/**
	 * True when any data element is agent-bundle data; an empty element list gives false.
	 */
	private boolean isAgentBundle(EclipseAdapterData data)
		{
		Iterator it = data.getDataElements().iterator();
		while(it.hasNext())
			{
			if(it.next() instanceof EclipseAgentBundleData)
				{
				return true;
				}
			}

		return false;
		}

	/**
	 * Loads each offering or fix in order and adds every status to one multi-status. Each error
	 * sets the message to name its offering, so with several failures the message names the last
	 * one. All bundles installed across the array are refreshed in one pass, and the just-loaded
	 * list is then cleared for the next call. An empty array adds nothing and refreshes nothing.
	 */
	public IStatus loadAgentBundles(IOfferingOrFix[] offeringsOrFixes) 
		{
		MultiStatus multiStatus = new MultiStatus();

		for(int i=0; i < offeringsOrFixes.length; i++)
			{
			IStatus status = loadAgentBundles(offeringsOrFixes[i]);
			multiStatus.add(status);
			if(status.matches(IStatus.ERROR))
				{
				multiStatus.setMessage(NLS.bind(Messages.BundleManager_errPreparingPkg, offeringsOrFixes[i].getName()));
				}
			}
		
		refreshPackages((Bundle[]) justLoadedBundles.toArray(new Bundle[justLoadedBundles.size()]));
				
		justLoadedBundles.clear();
		return multiStatus;
		}

	private void refreshPackages(Bundle[] bundles)
		{
		refreshPackages(bundles, getBundleContext());
		}

	/**
	 * Refreshes the given bundles through the package admin and blocks until the framework fires
	 * PACKAGES_REFRESHED. Returns at once for a null or empty array, or when the service object
	 * cannot be obtained.
	 */
	private void refreshPackages(Bundle[] bundles, BundleContext bundleContext)
		{
		// Ask the package admin to update the import wiring.
		if(bundles == null || bundles.length == 0) 
			{
			return;
			}

		ServiceReference packageAdminRef = bundleContext.getServiceReference(PackageAdmin.class.getName());
		PackageAdmin packageAdmin = null;
		if ( packageAdminRef != null ) 
			{
			packageAdmin = (PackageAdmin) bundleContext.getService(packageAdminRef);
			if ( packageAdmin == null )
				{
				return;
				}
			}

		// Also ask the package admin to cause the framework to refresh.
		// Wait for refresh to finish.
		final boolean[] packagesRefreshed = new boolean[] { false };
		// The listener sets the shared flag and wakes the waiting thread. It is registered before
		// the refresh starts, so the event cannot arrive before anything is listening for it.
		FrameworkListener listener = new FrameworkListener() {
			public void frameworkEvent(FrameworkEvent event) {
				if(event.getType() == FrameworkEvent.PACKAGES_REFRESHED) {
					synchronized(packagesRefreshed) {
						packagesRefreshed[0] = true;
						packagesRefreshed.notifyAll();
					}
				}
			}
		};
		bundleContext.addFrameworkListener(listener);

		packageAdmin.refreshPackages(bundles);
		// Waits in a loop because a wait can return early; an interrupt is swallowed and waiting
		// resumes until the flag is set.
		synchronized(packagesRefreshed) 
			{
			while(!packagesRefreshed[0]) 
				{
				try 
					{
					// re-check the flag at least every 10 seconds
					packagesRefreshed.wait(10000);
					} 
				catch (InterruptedException e) 
					{/*ignore*/}
				}
			}
		// The listener and the service reference are released only after the refresh has finished.
		bundleContext.removeFrameworkListener(listener);
		bundleContext.ungetService(packageAdminRef);
		}

	/**
	 * Uninstalls each tracked bundle that is not already uninstalled, logging any failure per
	 * bundle. It then forgets all keys, so a later load installs those artifacts again. Only the
	 * bundles uninstalled here are refreshed; if there are none, the refresh returns at once.
	 */
	public void unloadAgentBundles()
		{
		Collection uninstalledBundles = new LinkedList();
		Iterator it = artifactKeyToBundle.values().iterator(); 
		while(it.hasNext())
			{
			try 
				{
				Bundle bundle = (Bundle) it.next();

				// OSGi throws on uninstalling a bundle that is already uninstalled, so such
				// bundles are skipped.
				if(bundle.getState() != Bundle.UNINSTALLED)
					{
					bundle.uninstall();
					uninstalledBundles.add(bundle);
					}
				} 
			catch (Exception e) 
				{
				CicCommonUiPlugin.logException(e, false);
				}
			}
		artifactKeyToBundle.clear();
		
		refreshPackages((Bundle[]) uninstalledBundles.toArray(new Bundle[uninstalledBundles.size()]));
		}
	}
