/*
 * Copies one update offering into a target repository, together with the artifacts it needs from
 * its base offering. copy runs three steps in a fixed order, and they share state through fields.
 * resolveBase finds the base in the repository group and stores it in fBase. copyOfferingMetadata
 * adds the update's metadata to the target and keeps the returned object in fCopiedUpdate.
 * copyArtifacts then uses both to gather and copy artifacts, calls unsetUpdateOffering on the copy
 * and rebuilds the target digest; the first non-OK status stops the sequence and is returned.
 */
package com.ibm.cic.ros.ui.internal.copy;

import com.ibm.cic.author.core.internal.operations.ArtifactCopy;
import com.ibm.cic.author.core.internal.operations.UpdateOfferingDeltaArtifactCollector;
import com.ibm.cic.author.ros.ui.Messages;
import com.ibm.cic.author.ros.ui.ROSAuthorUI;
import com.ibm.cic.common.core.artifactrepo.ArtifactOfInstallableUnit;
import com.ibm.cic.common.core.artifactrepo.base.IArtifactOperation;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.IRepositoryGroup;
import com.ibm.cic.common.core.repository.RepositoryUtils;
import com.ibm.cic.common.core.repository.UpdateOfferingUtils;
import com.ibm.cic.common.core.utils.MultiStatus;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.osgi.framework.Version;

public class CopyUpdate {
    private IRepositoryGroup fService;

    private IRepository fTarget;

    private IOffering fOffering;

    private IOffering fBase;

    private IOffering fCopiedUpdate;

    /**
     * Stays 0 unless copyArtifacts reaches its end without an error; it then holds the downloaded
     * size reported by the ArtifactCopy.
     */
    private long artifactsSize;

    /**
     * @return the size of all downloaded artifacts
     */
    public long getArtifactsSize() {
        return artifactsSize;
    }

    /**
     * Creates a new CopyUpdate object
     * 
     * @param service the service instance to use.
     * @param update the update IOffering to copy.
     * @param target the target repository to copy to.
     */
    public CopyUpdate(IRepositoryGroup service, IOffering update, IRepository target) {
        fService = service;
        fTarget = target;
        fOffering = update;
        artifactsSize = 0;
    }

    /**
     * Copys the update.
     * 
     * @param monitor The progress monitor to use for updates.
     * @return the operation status.
     */
    public IStatus copy(IProgressMonitor monitor) {
        // The ten ticks split as 1 for base resolution, 1 for metadata and 8 for artifacts, so
        // artifact copying takes most of the progress bar.
        monitor.beginTask(Messages.CopyUpdate_taskCopy, 10);
        try {
            SubProgressMonitor resolvemon = new SubProgressMonitor(monitor, 1);
            IStatus stat = resolveBase(resolvemon);
            // An early return here still passes through the finally block, so the outer monitor is
            // marked done on every path.
            if (!stat.isOK()) {
                return stat;
            }
            resolvemon.done();

            SubProgressMonitor copyMon = new SubProgressMonitor(monitor, 1);
            stat = copyOfferingMetadata(copyMon);
            if (!stat.isOK()) {
                return stat;
            }
            copyMon.done();

            SubProgressMonitor artMon = new SubProgressMonitor(monitor, 8);
            return copyArtifacts(artMon);
        } finally {
            monitor.done();
        }
    }

    /**
     * Needs fBase from resolveBase and fCopiedUpdate from copyOfferingMetadata, so it must run
     * after both. Its own 10 ticks go 1 to collecting artifacts and 9 to copying. All per-artifact
     * errors are wrapped together in one ERROR status, and cancellation is checked only after the
     * copy has finished.
     */
    private IStatus copyArtifacts(IProgressMonitor monitor) {
        monitor.beginTask(Messages.CopyUpdate_taskCopyArtifacts, 10);
        ArtifactCopy baseCopy = new ArtifactCopy();
        try {
            SubProgressMonitor getArts = new SubProgressMonitor(monitor, 1);
            baseCopy.prepare(fService, fTarget);
            {
                try {
                    UpdateOfferingDeltaArtifactCollector collector = UpdateOfferingDeltaArtifactCollector.collectIuArtifacts(fOffering, fBase,
                            getArts);
                    getArts.done();
                    // Artifacts in the collector's first list are fetched from the update's own
                    // repository.
                    Iterator baseIter = collector.getIuArtifacts().iterator();
                    while (baseIter.hasNext()) {
                        ArtifactOfInstallableUnit aoi = (ArtifactOfInstallableUnit) baseIter.next();
                        baseCopy.addAssignedArtifact(fOffering.getRepository(), aoi.getArtifact(), null);
                    }
                    // Artifacts in the second list are fetched from the base offering's
                    // repository, which is why a null base would make this step unusable.
                    Iterator delta = collector.getNotIncludedIuArtifacts().iterator();
                    while (delta.hasNext()) {
                        ArtifactOfInstallableUnit aoi = (ArtifactOfInstallableUnit) delta.next();
                        baseCopy.addAssignedArtifact(fBase.getRepository(), aoi.getArtifact(), null);
                    }
                } catch (IOException e) {
                    return new Status(Status.ERROR, ROSAuthorUI.getBundleSymbolicName(), e.getLocalizedMessage(), e);
                } catch (CoreException e) {
                    return e.getStatus();
                }
            }
            CopyCallback callback = new CopyCallback();
            SubProgressMonitor copySub = new SubProgressMonitor(monitor, 9);
            baseCopy.copy(callback, copySub);
            // A non-empty error list wins over cancellation and skips the refresh, the
            // unsetUpdateOffering call and the digest rebuild.
            List errs = baseCopy.getArtifactErrors();
            if (errs.size() != 0) {
                IStatus[] stats = new IStatus[errs.size()];
                stats = (IStatus[]) errs.toArray(stats);
                MultiStatus ret = new MultiStatus(Status.ERROR, Messages.CopyUpdate_errArtifactCopyFailed, stats, null);
                return ret;
            }

            if (monitor.isCanceled()) {
                return Status.CANCEL_STATUS;
            }
            // The refresh, unsetUpdateOffering on the copied metadata and the digest rebuild run
            // in this order, so the digest is built after every other change to the target.
            fTarget.refresh();
            fTarget.unsetUpdateOffering(fCopiedUpdate);
            IStatus digestStatus = updateRepositoryDigest(fTarget, null);
            if (!digestStatus.isOK()) {
                return digestStatus;
            }
            artifactsSize = baseCopy.getDownloadedArtifactsSize();
        } finally {
            monitor.done();
        }

        return Status.OK_STATUS;
    }

    /**
     * Returns OK without doing anything for a null repository; otherwise returns the status of
     * creating a new digest for it. It is protected so a subclass can override it.
     */
    protected IStatus updateRepositoryDigest(IRepository a_rep, IProgressMonitor pm) {
        if (a_rep != null) {
            return RepositoryUtils.createNewRepositoryDigest(a_rep, null);
        }
        return Status.OK_STATUS;
    }

    /**
     * Only reports progress. Success records are ignored, and other records with a non-OK total
     * status have their message printed to standard error. Failures reach copyArtifacts through
     * getArtifactErrors instead.
     */
    private class CopyCallback implements ArtifactCopy.ICopyProgressCallBack {

        public void assigning(IInstallableUnit iu, IProgressMonitor monitor) {
        }

        public void processed(IArtifactOperation.IArtifactOperationRecord record) {
            if (ArtifactCopy.isSuccessRecord(record)) {
                return;
            }
            IStatus stat = record.getTotalStatus();
            if (!stat.isOK()) {
                System.err.println(stat.getMessage());
            }
        }

    }

    /**
     * A null result from addContent and an IOException both become ERROR statuses with the same
     * message; only the IOException case also carries the exception.
     */
    private IStatus copyOfferingMetadata(IProgressMonitor monitor) {
        monitor.beginTask(Messages.CopyUpdate_taskCopyMetadata, 1);
        try {
            fCopiedUpdate = (IOffering) fTarget.addContent(fOffering);
            if (fCopiedUpdate != null) {
                return Status.OK_STATUS;
            }
            return new Status(Status.ERROR, ROSAuthorUI.getBundleSymbolicName(), Messages.CopyUpdate_errMetadataFailed);
        } catch (IOException e) {
            return new Status(Status.ERROR, ROSAuthorUI.getBundleSymbolicName(), Messages.CopyUpdate_errMetadataFailed, e);
        } finally {
            monitor.done();
        }
    }

    /**
     * Reads the base id and version from the update and searches the whole repository group for
     * that base. If it is not found, the ERROR message names the update's own id and version, not
     * the base's.
     */
    private IStatus resolveBase(IProgressMonitor monitor) {
        monitor.beginTask(Messages.CopyUpdate_taskResolveBase, 1);
        try {
            IIdentity id = UpdateOfferingUtils.getBaseOfferingIdObject(fOffering);
            Version ver = UpdateOfferingUtils.getBaseOfferingVersionObject(fOffering);
            SubProgressMonitor sub = new SubProgressMonitor(monitor, 1);
            fBase = fService.findOffering(id, ver, sub);
            if (fBase == null) {
                return new Status(Status.ERROR, ROSAuthorUI.getBundleSymbolicName(), Messages.bind(Messages.CopyUpdate_errNoBase, new Object[] {
                    fOffering.getIdentity().getId(), fOffering.getVersion().toString() }));
            }
        } finally {
            monitor.done();
        }
        return Status.OK_STATUS;
    }

    /**
     * Null until copyOfferingMetadata succeeds.
     */
    public IOffering getCopied() {
        return fCopiedUpdate;
    }

}
