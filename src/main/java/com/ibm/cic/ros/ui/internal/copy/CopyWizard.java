/*
 * Drives the copying of selected offerings and fixes into a local target repository. The pages
 * fill a shared CopyModel. performFinish orders the selection, resolves the target repository and
 * runs a CopyJob in the wizard view, gathering every problem in fOpStat. The job builds one
 * operation per item up front, runs them in order while firing AppController events, and records
 * what was exported. getCompletionPage then sorts the selection into successful and failed items
 * from that record, so it depends on performFinish having run.
 */
package com.ibm.cic.ros.ui.internal.copy;

import com.ibm.cic.author.core.internal.operations.BaseOperation;
import com.ibm.cic.author.core.internal.operations.CopyOfferingOperation;
import com.ibm.cic.author.core.internal.operations.DeployablesExportOperation;
import com.ibm.cic.author.ros.ui.Messages;
import com.ibm.cic.author.ros.ui.ROSAuthorUI;
import com.ibm.cic.author.ros.ui.ROSAuthorUIImages;
import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.model.IFix;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.repository.ICicLocation;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.RepositoryGroup;
import com.ibm.cic.common.core.repository.UpdateOfferingUtils;
import com.ibm.cic.common.downloads.TransferSessionManager;
import com.ibm.cic.common.ui.internal.views.AbstractCicWizardView;
import com.ibm.cic.common.ui.internal.wizardry.AbstractCicWizard;
import com.ibm.cic.ros.iwm.internal.ui.CopyCompleteEvent;
import com.ibm.cic.ros.ui.internal.parts.CompletionPage;
import com.ibm.cic.ros.ui.model.AppController;
import com.ibm.cic.ros.ui.model.IContentVersion;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardPage;

/**
 * The Copy Wizard
 */
public class CopyWizard extends AbstractCicWizard {
    
    private CopyModel fCopyModel = new CopyModel();
    private CopyJob fJob;
    private MultiStatus fOpStat;
    
    public CopyWizard(String returnViewId) {
        super(returnViewId, Messages.CopyWizard_WizardName, ROSAuthorUIImages.GET_PACKAGES_WIZBAN);
    }

    /**
     * Requires fJob, which performFinish sets. Each selected item whose offering appears in the
     * job's exported list counts as successful, and every other item as failed. For example,
     * selecting A and B when only A was exported gives successful [A] and failed [B].
     */
    public IWizardPage getCompletionPage(int completionStatus) {
		
    	
    	List exported = fJob.getExportedContents();
    	IContentVersion[] selected = fCopyModel.getSelection();
    	ArrayList good = new ArrayList();
    	ArrayList bad = new ArrayList();
    	
    	for (int i = 0; i < selected.length; i++) {
    		
			IOfferingOrFix of = selected[i].getOffering();
			if (exported.contains(of)) {
				good.add(selected[i]);
			} else {
				bad.add(selected[i]);
			}
    	}
    	
    	IContentVersion[] failed = new IContentVersion[bad.size()];
    	failed = (IContentVersion[]) bad.toArray(failed);
    	IContentVersion[] successful = new IContentVersion[good.size()];
    	successful = (IContentVersion[]) good.toArray(successful);
    	
        return new CompletionPage(this, toolkit, successful, failed, fOpStat, Messages.CopyWizard_SummaryOpName, fCopyModel);
    }
    
    public String getFinishLabel() {
    	return Messages.CopyWizard_FinishLabel;
    }

    /**
     * Pages appear in this order, and every page after the first shares fCopyModel.
     */
    public void addPages() {
        addPage(new BandagePage(toolkit));
        addPage(new SourceSelectionPage(toolkit, fCopyModel));
        addPage(new LicensePage(toolkit, fCopyModel));
        addPage(new ENurturePage(toolkit, fCopyModel));
        addPage(new ContentDestinationPage(toolkit, fCopyModel));
        addPage(new CopySummaryPage(toolkit, fCopyModel));
    }

    public boolean performFinish() {
    	// A fresh status is created on each finish, so the completion page reports only this run.
    	fOpStat = new MultiStatus(ROSAuthorUI.getBundleSymbolicName(), 0, "", null);  //$NON-NLS-1$
    	
        AbstractCicWizardView view = (AbstractCicWizardView) getContainer();
        view.setJobName(Messages.CopyWizard_taskCopy);
        
        IContentVersion[] vers = fCopyModel.getSelection();
        ArrayList offs = new ArrayList(vers.length);
        
        // Non-updates are inserted at the front and updates appended, so selecting [A, U, B] with
        // U an update builds [A], then [A, U], then [B, A, U].
        for (int i = 0; i < vers.length; i++) {
			// Updates go last, so an update copied with its base finds the base in the target.
			offs.add(vers[i].isUpdate() ? offs.size() : 0, vers[i].getOffering());
		}
        
        IOfferingOrFix[] content = new IOfferingOrFix[offs.size()];
        content = (IOfferingOrFix[]) offs.toArray(content);
        
        // Finds or creates a repository at the target's absolute path. If this returns null,
        // createOp turns each item into an ERROR status instead of an operation.
        IRepository repo = AppController.getInstance().findOrCreateRepository(fCopyModel.getTarget().getAbsolutePath());
        fJob = new CopyJob(content, repo, false);
        try {
            view.run(true, true, fJob);
        } catch (InvocationTargetException e) {
        	fOpStat.add(ROSAuthorUI.convertToStatus(e));
        	e.printStackTrace();
        } catch (InterruptedException e) {
        	fOpStat.add(new Status(IStatus.ERROR, ROSAuthorUI.getBundleSymbolicName(), e.getMessage(), e));
        }

        return false;
    }
    
    /**
     * Runnable that performs the copy. All operations, and so the existence checks against the
     * target, are created in the constructor before run starts.
     */
    private class CopyJob implements IRunnableWithProgress {
    	
        private Object[] exportOps;
        List exportedContents = new LinkedList();
        IRepository target;
        private IContent[] components;
        
        CopyJob(IContent[] components, IRepository targetRepository, boolean noArtifacts) {

            // Each slot holds one of four things: a CopyOfferingOperation, a CopyUpdate, a
            // DeployablesExportOperation, an INFO status when the offering already exists in the
            // target (an ERROR status when there is no target), or null for other content types.
            exportOps = new Object[components.length];
            // Slot i always matches components[i], and run relies on this when it fires events for
            // each slot.
            for (int i = 0; i < components.length; i++) {
            	exportOps[i] = createOp(components[i], targetRepository, noArtifacts);
            }
            target = targetRepository;
            this.components = components;
        }
        
        /**
         * Chooses by content kind. An offering missing from the target becomes a
         * CopyOfferingOperation, or a CopyUpdate when it is an update. An offering already present
         * with the same identity and version becomes an INFO status. A fix becomes a
         * DeployablesExportOperation on the default group. Anything else gives null, which run
         * passes over.
         */
        private Object createOp(IContent content, IRepository targetRepository, boolean noArtifacts) {
        	if (targetRepository == null) {
        		return new Status(IStatus.ERROR, ROSAuthorUI.getBundleSymbolicName(), Messages.ContentDestinationPage_ErrNoWrite);
        	}
        	if (content instanceof IOffering) {
        		IOffering offering = (IOffering) content;

                IOffering[] offerings = null;
                IOffering[] updates = null;
				IOffering existing = null;

        		existing = targetRepository.findOffering(offering.getIdentity(), offering.getVersion(), new NullProgressMonitor());
				if (existing == null) {
					if (!UpdateOfferingUtils.isUpdate(offering)) {
                		offerings = new IOffering[] {offering};
                		String outLocation = targetRepository.getLocationStr();
                		// Artifacts go to the same location as the metadata unless noArtifacts is
                		// set, in which case the artifact location is null; updates stays null.
                		CopyOfferingOperation.Parameters params = new CopyOfferingOperation.Parameters(AppController.getInstance().getGroup(), offerings, updates, outLocation, noArtifacts ? null : outLocation);
                	
                		CopyOfferingOperation coo = new CopyOfferingOperation(true, params);
   		                coo.setUpdateMetadataRepositoryDigest(true);
               		    return coo;
                	} else {
                		return new CopyUpdate(AppController.getInstance().getGroup(), offering, targetRepository);
                	}
        		} else { 
        			return new Status(IStatus.INFO, ROSAuthorUI.getBundleSymbolicName(), Messages.bind(Messages.CopyWizard_errSameContent, content.getIdentity().getId(), content.getVersion().toString()), null);
        		}
        	} else if (content instanceof IFix) {
        		return new DeployablesExportOperation(true, new IContent[] {content}, targetRepository, noArtifacts ? null : targetRepository, RepositoryGroup.getDefault(), false);
        	}
        	return null;
        }

        public void run(IProgressMonitor monitor) {
        	InvocationTargetException lastException = null;
            // Each slot gets one tick, including status and null slots.
            monitor.beginTask(Messages.CopyWizard_taskCopy2, exportOps.length);
            try {
                for (int i = 0; i < exportOps.length; i++) {
                	// Only slots holding real work announce themselves with the nurture-questions
                	// and begin-fetch events.
                	if (exportOps[i] instanceof BaseOperation || exportOps[i] instanceof CopyUpdate) {
						AppController.getInstance().fireEvent(AppController.SEND_NURTURE_QUESTIONS, components[i]);
						AppController.getInstance().fireEvent(AppController.BEGIN_FETCH, components[i]);
                	}

					if (exportOps[i] instanceof BaseOperation) {
                		BaseOperation op = (BaseOperation) exportOps[i];
                		op.execute(new SubProgressMonitor(monitor, 1));
                		Collection results = getOpResults(op);
                		exportedContents.addAll(results);
                		
                	} else if (exportOps[i] instanceof CopyUpdate) {
                		CopyUpdate cu = (CopyUpdate)exportOps[i];
                		// A failed update copy ends the loop. Its status is recorded and the
                		// method returns after the finally block, so later items are not processed
                		// and the code after the finally, which adds the repository to the model,
                		// does not run.
                		IStatus stat = cu.copy(new SubProgressMonitor(monitor, 1));
                		if (!stat.isOK()) {
                			fOpStat.add(stat);
                			return;
                		}
                		exportedContents.add(cu.getCopied());
                	} else if (exportOps[i] instanceof IStatus) {
                		fOpStat.add((IStatus)exportOps[i]);
                	}

					// Only these two kinds fire FETCH_COMPLETE, each carrying the artifact size it
					// reports.
					if (exportOps[i] instanceof CopyOfferingOperation) {
						CopyOfferingOperation coo = (CopyOfferingOperation)exportOps[i];
						AppController.getInstance().fireEvent(AppController.FETCH_COMPLETE, new CopyCompleteEvent(components[i], coo.getArtifactsSize()));
					} else if (exportOps[i] instanceof CopyUpdate) {
						CopyUpdate cu = (CopyUpdate)exportOps[i];
						AppController.getInstance().fireEvent(AppController.FETCH_COMPLETE, new CopyCompleteEvent(components[i], cu.getArtifactsSize()));
					}
                }
                if (target != null)
                	target.refresh();
            } catch (InvocationTargetException e) {
            	fOpStat.add(ROSAuthorUI.convertToStatus(e));
            } catch (InterruptedException e) {
            	// An interrupt while the monitor is cancelled is recorded as a user cancel; any
            	// other interrupt is recorded as an ERROR.
            	if (monitor.isCanceled()) {
                	fOpStat.add(new Status(IStatus.CANCEL, ROSAuthorUI.getBundleSymbolicName(), Messages.CopyWizard_StatusMsgCancelled));
            	} else {
                	fOpStat.add(new Status(IStatus.ERROR, ROSAuthorUI.getBundleSymbolicName(), e.getMessage(),e));
            	}
            } finally {
                // Runs on every exit, including the early return. It closes the default transfer
                // session, refreshes the target and removes a tmp folder at the target location.
                // Runtime exceptions during this cleanup are swallowed, so they cannot replace how
                // the job ended.
                TransferSessionManager.INSTANCE.closeDefaultSession();
                monitor.done();
                if (target != null) {
                	try {
						target.refresh();
						ICicLocation loc = target.getLocation();
						File f = loc.toFile();
						// A location that is not a directory, such as a repository file, is
						// replaced by its parent folder.
						if (!f.isDirectory()) {
							f = f.getParentFile();
						}
						if (f != null) {
							File tmp = new File(f, "tmp");
							if (tmp.exists()) {
								FileUtility.deleteDir(tmp);
							}
						}
                	} catch (RuntimeException e) {
                		// ignored
                	}
                }
            }
        	// OK and INFO both pass, so items skipped because they already exist still let the
        	// target be added; WARNING, ERROR and CANCEL stop it.
        	if (fOpStat.getSeverity() <= IStatus.INFO) {
        		AppController.getInstance().addRepositoryToModel(target);
        	}
            if (lastException != null) {
                return;
            }
        }
        
        /**
         * Returns the collection each known operation kind reports as its output, or an empty list
         * for any other kind.
         */
        private Collection getOpResults(BaseOperation op) {
			if (op instanceof DeployablesExportOperation) {
				return ((DeployablesExportOperation)op).getExportedContent();
        	} else if (op instanceof CopyOfferingOperation) {
				return ((CopyOfferingOperation)op).getAllCopied();
        	}
			
        	return Collections.EMPTY_LIST;
		}

		/**
		 * Returns the live list rather than a copy.
		 */
		public List getExportedContents() {
        	return exportedContents;
        }
    }
    
}
