/*
 * Deletes the content versions chosen in the wizard, then cleans up the repositories they came
 * from. A selection page and a summary page share one DeleteModel. On finish, a DeleteJob deletes
 * each selected offering from its own repository and then garbage-collects artifacts across every
 * repository it touched. The job sorts the versions into failed and succeeded lists and keeps
 * error statuses in a MultiStatus, and getCompletionPage turns all of these into a CompletionPage.
 * performFinish resets this state before each run.
 */
package com.ibm.cic.ros.ui.internal.delete;

import com.ibm.cic.author.core.internal.operations.GarbageCollectArtifactsOperation;
import com.ibm.cic.author.ros.ui.Messages;
import com.ibm.cic.author.ros.ui.ROSAuthorUI;
import com.ibm.cic.author.ros.ui.ROSAuthorUIImages;
import com.ibm.cic.common.core.internal.repository.RepositoryList;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.IRepositoryInfo;
import com.ibm.cic.common.ui.internal.views.AbstractCicWizardView;
import com.ibm.cic.common.ui.internal.wizardry.AbstractCicWizard;
import com.ibm.cic.ros.ui.internal.parts.CompletionPage;
import com.ibm.cic.ros.ui.model.IContentSource;
import com.ibm.cic.ros.ui.model.IContentVersion;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardPage;

/**
 * ROS Delete wizard
 * Steps are: select content to delete, review the summary, perform the delete
 */
public class DeleteWizard extends AbstractCicWizard {
	DeleteModel fModel;
	MultiStatus fOpStat;
	/**
	 * Filled by DeleteJob with IContentVersion entries, which is why the arrays in
	 * getCompletionPage can be cast to IContentVersion[].
	 */
	ArrayList fFailed = new ArrayList();
	ArrayList fSuccess = new ArrayList();
	
	public DeleteWizard(String finishReturnViewId) {
		super(finishReturnViewId,
		      Messages.DeleteWizard_wizardName, // wizard title
		      ROSAuthorUIImages.DEL_PACKAGE_WIZBAN); // wizard title image
		
		fModel = new DeleteModel();
	}

	/**
	 * fOpStat is assigned only in performFinish, so before the first finish the CompletionPage
	 * receives a null status.
	 */
	public IWizardPage getCompletionPage(int completionStatus) {
		IContentVersion[] failed = new IContentVersion[fFailed.size()];
		failed = (IContentVersion[]) fFailed.toArray(failed);
		IContentVersion[] success = new IContentVersion[fSuccess.size()];
		success = (IContentVersion[]) fSuccess.toArray(success);
		return new CompletionPage(this,
								toolkit, 
								success, failed, 
								fOpStat, 
								Messages.DeleteWizard_summaryOpName, 
								fModel);
	}

	@Override
	public String getFinishLabel() {
		return Messages.DeleteWizard_finishLabel;
	}

	public void addPages() {		
		// The selection page writes the chosen versions into fModel, and DeleteJob later reads
		// them back through getSelection.
		addPage(new DeleteContentSelectionPage(toolkit, fModel));
		addPage(new DeleteSummaryPage(toolkit, fModel));
		super.addPages();
	}
	
	@Override
	public boolean performFinish() {

		fOpStat = new MultiStatus(ROSAuthorUI.getBundleSymbolicName(), 0, "", null); //$NON-NLS-1$
		// The container is cast to AbstractCicWizardView, so any other container type throws
		// ClassCastException here.
		AbstractCicWizardView view = (AbstractCicWizardView)this.getContainer();

		view.setJobName(Messages.DeleteWizard_jobName);
		// Clearing both lists stops a second finish from mixing its results with those of an
		// earlier run.
		fFailed.clear();
		fSuccess.clear();
		DeleteJob job = new DeleteJob();

		try {
			// Runs the delete forked and cancelable; the per-item results are kept in fOpStat,
			// fFailed and fSuccess.
			view.run(true, true, job);
		} catch (InvocationTargetException e) {
			// An exception from inside the job lands here, while the versions it had already
			// handled stay in fFailed or fSuccess.
			fOpStat.add(ROSAuthorUI.convertToStatus(e));
			e.printStackTrace();
		} catch (InterruptedException e) {
			fOpStat.add(new Status(IStatus.ERROR, ROSAuthorUI.getBundleSymbolicName(), e.getMessage(), e));
		}

		return false;
	}

	private class DeleteJob implements IRunnableWithProgress {

		public DeleteJob() {
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
		 */
		public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			IContentVersion vers[] = fModel.getSelection();
			RepositoryList repos = new RepositoryList();
			
			// Each version is one unit and the garbage collection is five more, e.g. 3 selected
			// versions give 8 units in total.
			monitor.beginTask(Messages.DeleteWizard_taskLabel, vers.length + 5);
			for(int i = 0; i < vers.length; i++){
				SubProgressMonitor sub = new SubProgressMonitor(monitor, 1);
				IOfferingOrFix of = vers[i].getOffering();
				IContentSource src = vers[i].getSource();
				IRepository repo = src.getRepository();
				try {
					IStatus stat = repo.deleteContent(of);
					// Only ERROR severity counts as a failure; a warning or info status puts the
					// version in fSuccess and the status itself is not kept.
					if (stat.getSeverity() == IStatus.ERROR){
						fOpStat.add(stat);
						fFailed.add(vers[i]);
					}else{
						fSuccess.add(vers[i]);
					}
				} catch (IOException e) {
					fOpStat.add(new Status(IStatus.ERROR, ROSAuthorUI.getBundleSymbolicName(), Messages.bind(Messages.DeleteWizard_deleteErr, of.getIdentity().getId())));
					fFailed.add(vers[i]);
				}
				
				// The repository is added once per distinct repository info, whether or not its
				// delete failed, so the collection covers every repository that was tried.
				IRepositoryInfo repoInfo = repo.getRepositoryInfo();
				if (repos.findRepository(repoInfo) == null){
					repos.add(repo);
				}
				sub.done();
			}

			// The same list is given as both arguments, and collection runs only after all deletes
			// have finished.
			GarbageCollectArtifactsOperation gc = new GarbageCollectArtifactsOperation(repos, repos);
			SubProgressMonitor gcSub = new SubProgressMonitor(monitor, 5);
			gc.setUpdateMetadataRepositoryDigest(true);
			gc.execute(gcSub);
			gcSub.done();
			
			monitor.done();
		}
	}
}
