/* Replacement of the outside library's class, written for this project from its callers: a view that is the container of a wizard (title area, pages, progress part, Back/Next/Finish/Cancel, completion page). */
package com.ibm.cic.common.ui.internal.views;

import com.ibm.cic.common.ui.internal.CicCommonUiPlugin;
import com.ibm.cic.common.ui.internal.Messages;
import com.ibm.cic.common.ui.internal.actions.ShowViewAction;
import com.ibm.cic.common.ui.internal.wizardry.AbstractCicWizard;
import com.ibm.cic.common.ui.internal.wizardry.AbstractCicWizardPage;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.wizard.IWizardContainer2;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;

/**
 * Flow: the wizard from getWizard() gets this container, adds its pages and creates their
 * controls. Showing a page calls its setFocus hook; pages whose shouldSkip() is true are passed
 * over by Next and Back. Finish (only on the last page) calls the wizard's performFinish (which
 * runs its job through run(...)); if that returns false, every page's
 * performFinish(IProgressMonitor) runs (after the events the job posted) and the completion page
 * is shown with a Done button. Done and Cancel return to the quick-start perspective and close
 * the wizard's perspective, so the next start is a fresh wizard.
 */
public abstract class AbstractCicWizardView extends ViewPart implements IWizardContainer2 {
	public static final String QS_PERSPECTIVE = "com.ibm.cic.ros.ui.qs.perspective"; //$NON-NLS-1$
	public static final String QS_VIEW = "com.ibm.cic.ros.ui.quickstart.view"; //$NON-NLS-1$

	private ImageDescriptor fTitleBgDesc;
	private ImageDescriptor fProgressImageDesc;
	private boolean fHideDisabled;
	private String fJobName;

	private AbstractCicWizard fWizard;
	private IWizardPage fCurrent;
	private IWizardPage fCompletion;
	private final List<Image> fImages = new ArrayList<Image>();

	private Composite fRoot;
	private Composite fTitleArea;
	private Label fTitle;
	private Label fMessageIcon;
	private Label fMessage;
	private Label fBanner;
	private Composite fPageContainer;
	private StackLayout fStack;
	private Composite fProgressArea;
	private Label fProgressLabel;
	private ProgressMonitorPart fProgress;
	private Button fBack;
	private Button fNext;
	private Button fFinish;
	private Button fCancel;

	private int fRunning;
	private boolean fRunCancelable;
	private boolean fFinishing;
	private boolean fCompleted;

	/** Creates the wizard on the first call, the same one afterwards. */
	protected abstract AbstractCicWizard getWizard();

	public void setTitleBarBackgroundImageDescriptor(ImageDescriptor desc) {
		fTitleBgDesc = desc;
	}

	public void setWizardProgressLabelImageDescriptor(ImageDescriptor desc) {
		fProgressImageDesc = desc;
	}

	public void setHideDisabledButtons(boolean hide) {
		fHideDisabled = hide;
		updateButtons();
	}

	/** Names the job shown in the progress part. */
	public void setJobName(String name) {
		fJobName = name;
		if (fProgressLabel != null && !fProgressLabel.isDisposed()) {
			fProgressLabel.setText(name == null ? "" : name); //$NON-NLS-1$
		}
	}

	public void createPartControl(Composite parent) {
		fWizard = getWizard();
		fWizard.setContainer(this);
		fWizard.addPages();

		fRoot = new Composite(parent, SWT.NONE);
		fRoot.setLayout(grid(1, 0, 0));
		// Before the view's widgets go, the shown page is hidden, so the focus leaves it while it is
		// whole (a forms page book that got the focus back after its pages were gone would fail).
		fRoot.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				Control c = fCurrent == null ? null : fCurrent.getControl();
				if (c != null && !c.isDisposed()) {
					c.setVisible(false);
				}
			}
		});
		createTitleArea(fRoot);
		new Label(fRoot, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		fPageContainer = new Composite(fRoot, SWT.NONE);
		fStack = new StackLayout();
		fPageContainer.setLayout(fStack);
		fPageContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		createProgressArea(fRoot);
		new Label(fRoot, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		createButtonBar(fRoot);

		fWizard.createPageControls(fPageContainer);
		IWizardPage[] pages = fWizard.getPages();
		for (int i = 0; i < pages.length; i++) {
			if (pages[i].getControl() != null) {
				pages[i].getControl().setVisible(false);
			}
		}
		IWizardPage start = fWizard.getStartingPage();
		while (start != null && skip(start)) {
			start = fWizard.getNextPage(start);
		}
		showPage(start);
		updateWindowTitle();
	}

	private static GridLayout grid(int columns, int margin, int spacing) {
		GridLayout layout = new GridLayout(columns, false);
		layout.marginWidth = layout.marginHeight = margin;
		layout.verticalSpacing = spacing;
		return layout;
	}

	private Image image(ImageDescriptor desc) {
		if (desc == null) {
			return null;
		}
		Image img = desc.createImage(false);
		if (img != null) {
			fImages.add(img);
		}
		return img;
	}

	private void createTitleArea(Composite parent) {
		fTitleArea = new Composite(parent, SWT.NONE);
		fTitleArea.setLayout(grid(2, 5, 3));
		fTitleArea.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		fTitleArea.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		Image bg = image(fTitleBgDesc);
		if (bg != null) {
			fTitleArea.setBackgroundImage(bg);
		}
		fTitleArea.setBackgroundMode(SWT.INHERIT_FORCE);

		Composite texts = new Composite(fTitleArea, SWT.NONE);
		texts.setLayout(grid(2, 5, 5));
		texts.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		fTitle = new Label(texts, SWT.NONE);
		fTitle.setFont(JFaceResources.getBannerFont());
		fTitle.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		fMessageIcon = new Label(texts, SWT.NONE);
		fMessageIcon.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		fMessage = new Label(texts, SWT.NONE);
		fMessage.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		fBanner = new Label(fTitleArea, SWT.NONE);
		fBanner.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
	}

	private void createProgressArea(Composite parent) {
		fProgressArea = new Composite(parent, SWT.NONE);
		fProgressArea.setLayout(grid(2, 5, 0));
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		gd.exclude = true;
		fProgressArea.setLayoutData(gd);
		fProgressArea.setVisible(false);
		fProgressLabel = new Label(fProgressArea, SWT.NONE);
		fProgressLabel.setImage(image(fProgressImageDesc));
		fProgressLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		setJobName(fJobName);
		fProgress = new ProgressMonitorPart(fProgressArea, new GridLayout(), false);
		fProgress.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	}

	private void createButtonBar(Composite parent) {
		Composite bar = new Composite(parent, SWT.NONE);
		GridLayout layout = grid(4, 8, 0);
		bar.setLayout(layout);
		bar.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		fBack = button(bar, Messages.Wizard_back);
		fNext = button(bar, Messages.Wizard_next);
		fFinish = button(bar, fWizard.getFinishLabel());
		fCancel = button(bar, Messages.Wizard_cancel);
		fBack.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				backPressed();
			}
		});
		fNext.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				nextPressed();
			}
		});
		fFinish.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				finishPressed();
			}
		});
		fCancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				cancelPressed();
			}
		});
	}

	private Button button(Composite bar, String text) {
		Button b = new Button(bar, SWT.PUSH);
		b.setText(text == null ? "" : text); //$NON-NLS-1$
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gd.widthHint = Math.max(90, b.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
		b.setLayoutData(gd);
		return b;
	}

	private static boolean skip(IWizardPage page) {
		return page instanceof AbstractCicWizardPage && ((AbstractCicWizardPage) page).shouldSkip();
	}

	/** The next page in the wizard's order that is not skipped (no side effects). */
	private IWizardPage nextShown(IWizardPage page) {
		IWizardPage p = fWizard.getNextPage(page);
		while (p != null && skip(p)) {
			p = fWizard.getNextPage(p);
		}
		return p;
	}

	private IWizardPage previousShown(IWizardPage page) {
		IWizardPage p = page.getPreviousPage();
		while (p != null && skip(p)) {
			p = p.getPreviousPage();
		}
		return p;
	}

	protected void backPressed() {
		IWizardPage p = previousShown(fCurrent);
		if (p != null) {
			showPage(p);
		}
	}

	protected void nextPressed() {
		IWizardPage next = fCurrent.getNextPage();
		while (next != null && next != fCurrent && skip(next)) {
			next = next.getNextPage();
		}
		if (next == null || next == fCurrent) {
			updateButtons();
			return;
		}
		next.setPreviousPage(fCurrent);
		showPage(next);
	}

	protected void finishPressed() {
		if (!fWizard.canFinish()) {
			return;
		}
		fFinishing = true;
		updateButtons();
		boolean closes;
		try {
			closes = fWizard.performFinish();
		} catch (RuntimeException e) {
			fFinishing = false;
			updateButtons();
			CicCommonUiPlugin.logException(e, true);
			return;
		}
		if (closes) {
			fFinishing = false;
			returnToView();
			return;
		}
		// Queued after the events the job posted with asyncExec, so listeners removed by the
		// pages' performFinish still get them.
		fRoot.getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (!fRoot.isDisposed()) {
					completeFinish();
				}
			}
		});
	}

	private void completeFinish() {
		int severity = IStatus.OK;
		IWizardPage[] pages = fWizard.getPages();
		for (int i = 0; i < pages.length; i++) {
			if (pages[i] instanceof AbstractCicWizardPage) {
				try {
					IStatus s = ((AbstractCicWizardPage) pages[i]).performFinish(new NullProgressMonitor());
					if (s != null) {
						severity = Math.max(severity, s.getSeverity());
					}
				} catch (RuntimeException e) {
					CicCommonUiPlugin.logException(e, false);
					severity = IStatus.ERROR;
				}
			}
		}
		fFinishing = false;
		IWizardPage completion = null;
		try {
			completion = fWizard.getCompletionPage(severity);
		} catch (RuntimeException e) {
			CicCommonUiPlugin.logException(e, true);
		}
		if (completion == null) {
			returnToView();
			return;
		}
		if (completion.getWizard() == null) {
			completion.setWizard(fWizard);
		}
		fCompletion = completion;
		fCompleted = true;
		fCancel.setText(Messages.Wizard_done);
		showPage(completion);
	}

	protected void cancelPressed() {
		if (fRunning > 0) {
			if (fRunCancelable) {
				fProgress.setCanceled(true);
				fCancel.setEnabled(false);
			}
			return;
		}
		if (fFinishing || (!fCompleted && !fWizard.performCancel())) {
			return;
		}
		returnToView();
	}

	/**
	 * Shows the quick-start perspective (with the wizard's return view when that perspective has
	 * it, else the quick-start view) and closes this wizard's perspective.
	 */
	protected void returnToView() {
		IWorkbenchPage page = getSite().getPage();
		final IPerspectiveDescriptor own = page.getPerspective();
		final IWorkbenchPage target = ShowViewAction.showPerspectiveAndView(getSite().getWorkbenchWindow(), QS_PERSPECTIVE, null);
		if (target == null) {
			return;
		}
		String viewId = fWizard.getReturnViewId();
		if (viewId == null || viewId.equals(getViewSite().getId()) || target.findViewReference(viewId) == null) {
			viewId = QS_VIEW;
		}
		try {
			target.showView(viewId);
		} catch (PartInitException e) {
			CicCommonUiPlugin.logException(e, true);
		}
		if (own != null && !QS_PERSPECTIVE.equals(own.getId())) {
			fRoot.getDisplay().asyncExec(new Runnable() {
				public void run() {
					target.closePerspective(own, false, false);
				}
			});
		}
	}

	public void run(boolean fork, boolean cancelable, IRunnableWithProgress runnable)
			throws InvocationTargetException, InterruptedException {
		if (fProgress == null || fProgress.isDisposed()) {
			ModalContext.run(runnable, fork, new NullProgressMonitor(), getSite().getShell().getDisplay());
			return;
		}
		boolean oldCancelable = fRunCancelable;
		fRunCancelable = cancelable;
		if (fRunning++ == 0) {
			fProgress.setCanceled(false);
			fPageContainer.setEnabled(false);
			showProgress(true);
		}
		updateButtons();
		try {
			ModalContext.run(runnable, fork, fProgress, fRoot.getDisplay());
		} finally {
			fRunCancelable = oldCancelable;
			if (--fRunning == 0 && !fRoot.isDisposed()) {
				fProgress.done();
				fPageContainer.setEnabled(true);
				showProgress(false);
			}
			updateButtons();
		}
	}

	private void showProgress(boolean show) {
		((GridData) fProgressArea.getLayoutData()).exclude = !show;
		fProgressArea.setVisible(show);
		fRoot.layout(true, true);
	}

	/** True when no wizard operation runs; otherwise asks whether to cancel it and leave. */
	public boolean close() {
		if (fRunning == 0 && !fFinishing) {
			return true;
		}
		boolean leave = MessageDialog.openQuestion(getShell(), Messages.Wizard_leaveTitle, Messages.Wizard_leaveMsg);
		if (leave && fProgress != null && !fProgress.isDisposed()) {
			fProgress.setCanceled(true);
		}
		return leave;
	}

	public IWizardPage getCurrentPage() {
		return fCurrent;
	}

	public Shell getShell() {
		return getSite().getShell();
	}

	public void showPage(IWizardPage page) {
		if (page == null || fPageContainer == null || fPageContainer.isDisposed()) {
			return;
		}
		if (page.getControl() == null) {
			page.createControl(fPageContainer);
		}
		IWizardPage old = fCurrent;
		fCurrent = page;
		if (old != null && old != page && old.getControl() != null && !old.getControl().isDisposed()) {
			old.setVisible(false);
		}
		fStack.topControl = page.getControl();
		fPageContainer.layout(true, true);
		updateTitleBar();
		updateButtons();
		page.setVisible(true);
		updateButtons();
	}

	public void updateButtons() {
		if (fBack == null || fBack.isDisposed() || fCurrent == null) {
			return;
		}
		boolean idle = fRunning == 0 && !fFinishing;
		if (fCompleted) {
			state(fBack, false);
			state(fNext, false);
			state(fFinish, false);
			fBack.setVisible(false);
			fNext.setVisible(false);
			fFinish.setVisible(false);
			state(fCancel, idle);
		} else {
			IWizardPage next = nextShown(fCurrent);
			state(fBack, idle && previousShown(fCurrent) != null);
			state(fNext, idle && next != null && fCurrent.canFlipToNextPage());
			state(fFinish, idle && next == null && fWizard.canFinish());
			state(fCancel, idle || (fRunning > 0 && fRunCancelable && !fProgress.isCanceled()));
		}
		fBack.getParent().layout(true);
		fBack.getParent().getParent().layout(true);
	}

	private void state(Button b, boolean enabled) {
		b.setEnabled(enabled);
		boolean visible = enabled || !fHideDisabled;
		b.setVisible(visible);
		((GridData) b.getLayoutData()).exclude = !visible;
	}

	public void updateMessage() {
		if (fCurrent == null || fMessage == null || fMessage.isDisposed()) {
			return;
		}
		String msg = fCurrent.getErrorMessage();
		int type = IMessageProvider.ERROR;
		if (msg == null) {
			msg = fCurrent.getMessage();
			type = fCurrent instanceof IMessageProvider ? ((IMessageProvider) fCurrent).getMessageType() : IMessageProvider.NONE;
		}
		if (msg == null || msg.length() == 0) {
			msg = fCurrent.getDescription();
			type = IMessageProvider.NONE;
		}
		String key = type == IMessageProvider.ERROR ? Dialog.DLG_IMG_MESSAGE_ERROR
				: type == IMessageProvider.WARNING ? Dialog.DLG_IMG_MESSAGE_WARNING
				: type == IMessageProvider.INFORMATION ? Dialog.DLG_IMG_MESSAGE_INFO : null;
		fMessageIcon.setImage(key == null ? null : JFaceResources.getImage(key));
		((GridData) fMessageIcon.getLayoutData()).exclude = key == null;
		fMessageIcon.setVisible(key != null);
		fMessage.setText(msg == null ? "" : msg); //$NON-NLS-1$
		fTitleArea.layout(true, true);
	}

	public void updateTitleBar() {
		if (fCurrent == null || fTitle == null || fTitle.isDisposed()) {
			return;
		}
		String title = fCurrent.getTitle();
		fTitle.setText(title == null ? "" : title); //$NON-NLS-1$
		fBanner.setImage(fCurrent.getImage());
		updateMessage();
	}

	public void updateWindowTitle() {
		if (fWizard != null && fWizard.getWindowTitle() != null) {
			setPartName(fWizard.getWindowTitle());
		}
	}

	public void updateSize() {
		if (fRoot != null && !fRoot.isDisposed()) {
			fRoot.layout(true, true);
		}
	}

	public void setFocus() {
		Control c = fCurrent == null ? null : fCurrent.getControl();
		if (c != null && !c.isDisposed() && c.setFocus()) {
			return;
		}
		if (fRoot != null && !fRoot.isDisposed()) {
			fRoot.setFocus();
		}
	}

	public void dispose() {
		if (fRunning > 0 && fProgress != null && !fProgress.isDisposed()) {
			fProgress.setCanceled(true);
		}
		if (fCompletion != null) {
			fCompletion.dispose();
		}
		if (fWizard != null) {
			fWizard.dispose();
		}
		for (Image img : fImages) {
			img.dispose();
		}
		fImages.clear();
		super.dispose();
	}
}
