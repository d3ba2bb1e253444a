/*
 * Shows the content model in a checkbox tree of sources, items, versions and service content, with
 * buttons to open and close repositories. Outside write mode it also offers the PPA site, clearing
 * saved credentials, checking for updates and a filter that shows either every version or only
 * recommended ones. A click on a checkbox flows down through checkArray to the element's
 * descendants and up through updateCheckState to its ancestors. A version whose service content is
 * checked keeps a TriState in fStates that switches it between a gray and a full check. After most
 * changes, the registered IContentSelectionListener objects receive the checked elements, grayed
 * ones excluded by updateSelection. The tree has no input until setModel is called.
 */
package com.ibm.cic.author.ros.ui.parts;

import com.ibm.cic.author.ros.ui.Messages;
import com.ibm.cic.author.ros.ui.ROSAuthorUI;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.RepositoryGroup;
import com.ibm.cic.common.downloads.CredentialStore;
import com.ibm.cic.ros.ui.internal.dialogs.AddRepositoryDialog;
import com.ibm.cic.ros.ui.internal.dialogs.CloseRepositoriesDialog;
import com.ibm.cic.ros.ui.model.AppController;
import com.ibm.cic.ros.ui.model.IContentItem;
import com.ibm.cic.ros.ui.model.IContentModel;
import com.ibm.cic.ros.ui.model.IContentSource;
import com.ibm.cic.ros.ui.model.IContentVersion;
import com.ibm.cic.ros.ui.model.IServiceContent;
import com.ibm.cic.ros.ui.model.IUIItem;
import com.ibm.cic.ros.ui.model.ModelContentProvider;
import com.ibm.cic.ros.ui.model.ModelLabelProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.PlatformUI;

public class ContentSelectionBlock extends Composite implements ISelectionChangedListener, ICheckStateListener {


	/**
	 * The second heading is used only outside write mode, where the recommended column is created.
	 */
	private String[] HEADINGS = {Messages.ContentSelectionBlock_HeadingContent,Messages.ContentSelectionBlock_HeadingRecommend};
	
	/**
	 * fShowAll, fRecommended, fPPA, fClear and fUpdates are created only when not in write mode
	 * and stay null otherwise, so code that can run in write mode checks them for null.
	 */
	private Button fOpen, fClose, fShowAll, fRecommended, fUpdates, fPPA, fClear;

	/**
	 * Each entry must be an IContentSelectionListener, because fireListeners casts every element
	 * to that type.
	 */
	private ArrayList fListeners;

	private CheckboxTreeViewer fTree;

	/**
	 * Decides the columns, the extra buttons and the set of filters, and is fixed at construction.
	 */
	private boolean fWriteMode;

	/**
	 * Maps an IContentVersion to its TriState. updateCheckState adds an entry when the version's
	 * service content first becomes checked and removes it once none is checked.
	 */
	private HashMap fStates;

	/**
	 * The tree is built before the buttons, and the radio buttons come last, below the tree.
	 */
	public ContentSelectionBlock(Composite parent, int style, boolean writeMode) {
		super(parent, style);
		fWriteMode = writeMode;
		fListeners = new ArrayList();
		fStates = new HashMap();
		setLayout(new GridLayout(2, false));
		setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.FILL_BOTH));

		createTree(this);
		createRightButtons(this);

		if (!fWriteMode) {
			Composite lower = new Composite(this, SWT.NONE);
			lower.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			GridLayout lowerLayout = new GridLayout(3, false);
			lower.setLayout(lowerLayout);
			fShowAll = new Button(lower, SWT.RADIO);
			fShowAll.setText(Messages.ContentSelectionBlock_LabelShowAll);
			fShowAll.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
			fShowAll.addSelectionListener(new SelectionListener() {

				public void widgetDefaultSelected(SelectionEvent e) {
				}

				// The refresh re-runs RecommendedFilter against the new radio choice. Listeners
				// then get every checked element, grayed ones included.
				public void widgetSelected(SelectionEvent e) {
					fTree.refresh();
					fireListeners(new StructuredSelection(fTree.getCheckedElements()));
				}
			});

			fRecommended = new Button(lower, SWT.RADIO);
			fRecommended.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
			fRecommended.setText(Messages.ContentSelectionBlock_LabelShowRecommended);
			// Show recommended starts selected, so versions that are not recommended are hidden at
			// first.
			fRecommended.setSelection(true);
			fRecommended.addSelectionListener(new SelectionListener() {

				public void widgetDefaultSelected(SelectionEvent e) {
				}

				public void widgetSelected(SelectionEvent e) {
					fTree.refresh();
					fireListeners(new StructuredSelection(fTree.getCheckedElements()));
				}
			});
		}
	}


	protected void createTree(Composite parent) {
		
		// SWT.CHECK is what gives each row the checkbox that CheckboxTreeViewer drives.
		Tree tree = new Tree(parent, SWT.BORDER|SWT.CHECK);
		TableLayout layout = new TableLayout();
		tree.setLayout(layout);
		tree.setHeaderVisible(true);
		
		// The weights give the content column 85 parts of the width and the recommended column 15.
		layout.addColumnData(new ColumnWeightData(85, true));
		TreeColumn packageColumn = new TreeColumn(tree, SWT.NONE);
		packageColumn.setText(HEADINGS[0]);
		packageColumn.setAlignment(SWT.LEFT);	
		packageColumn.setResizable(true);
		
		if (!fWriteMode) {
			layout.addColumnData(new ColumnWeightData(15, true));
			TreeColumn recommendedColumn = new TreeColumn(tree, SWT.NONE);
			recommendedColumn.setText(HEADINGS[1]);
			recommendedColumn.setAlignment(SWT.LEFT);
			recommendedColumn.setResizable(true);			
		}
		
		fTree = new CheckboxTreeViewer(tree);
		fTree.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		fTree.setContentProvider(new ModelContentProvider());
		fTree.setLabelProvider(new ModelLabelProvider());
		fTree.addSelectionChangedListener(this);
		fTree.addCheckStateListener(this);
		fTree.setComparator(new Sorter());
		// Service sources are hidden in both modes. Write mode also hides sources that are not
		// writable, and read mode also applies the recommended filter.
		if (fWriteMode)
			fTree.setFilters(new ViewerFilter[] {new WritableFilter(), new ServiceFilter()});
		else {
			fTree.setFilters(new ViewerFilter[] {new ServiceFilter(), new RecommendedFilter()});
		}
	}

	/**
	 * Buttons appear top to bottom in the order they are created, in a single column.
	 */
	protected void createRightButtons(Composite parent) {
		Composite buttonHost = new Composite(parent, SWT.NONE);
		buttonHost.setLayout(new GridLayout(1, true));

		fOpen = new Button(buttonHost, SWT.PUSH);
		fOpen.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		fOpen.setText(Messages.ContentSelectionBlock_OpenRepoButtonLabel);
		fOpen.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				doOpen();
				// Re-reads the credential store after the action so the Clear button's enabled
				// state matches it.
				setClearCredentialsVisibility();
			}
		});
		
		if (!fWriteMode) {
			fPPA = new Button(buttonHost, SWT.PUSH);
			fPPA.setText(Messages.ContentSelectionBlock_OpenPPAButtonLabel);
			fPPA.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
			fPPA.addSelectionListener(new SelectionListener() {
				
				public void widgetDefaultSelected(SelectionEvent e) {
					
				}
				
				public void widgetSelected(SelectionEvent e) {
					doPPA();
					setClearCredentialsVisibility();
				}
			});
			setClearCredentialsVisibility();
		}
		
		
		fClose = new Button(buttonHost, SWT.PUSH);
		fClose.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		fClose.setText(Messages.ContentSelectionBlock_CloseRepoButtonLabel);
		// Stays disabled until selectionChanged sees a selection made only of sources.
		fClose.setEnabled(false);
		fClose.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected(SelectionEvent e) {
				doClose();
			}
		});
		
		if (!fWriteMode) {
			fClear = new Button(buttonHost, SWT.PUSH);
			fClear.setText(Messages.CredentialsPage_ClearButtonLabel);
			fClear.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
			fClear.addSelectionListener(new SelectionListener() {
	
				public void widgetDefaultSelected(SelectionEvent e) {
	
				}
	
				public void widgetSelected(SelectionEvent e) {
					doClearCredentials();
					setClearCredentialsVisibility();
				}
			});
			// fClear exists only from here on, so this call sets its first enabled state. The call
			// inside the PPA branch ran while fClear was still null.
			setClearCredentialsVisibility();
			Composite spacer = new Composite(buttonHost, SWT.NONE);
			spacer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	
			fUpdates = new Button(buttonHost, SWT.PUSH);
			fUpdates.setText(Messages.ContentSelectionBlock_CheckUpdatesButtonLabel);
			// Enabled only by selectionChanged, for a single version that is not a fix, license or
			// update.
			fUpdates.setEnabled(false);
			fUpdates.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			fUpdates.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent e) {
	
				}
	
				public void widgetSelected(SelectionEvent e) {
					doCheckUpdates();
					setClearCredentialsVisibility();
				}
			});
		}
	}

	/**
	 * Nothing happens if the user cancels. On confirm, every saved credential is removed, then the
	 * model is torn down and opened again in the active window.
	 */
	private void doClearCredentials() {
	    if (MessageDialog.openConfirm(getShell(), Messages.CredentialsPage_ConfirmDlgTitle,
			Messages.CredentialsPage_ConfirmDlgMsg)) {
		CredentialStore.INSTANCE.removeAllCredentials();
		ROSAuthorUI.getDefault().tearDownModel();
		AppController.getInstance().openContentModel(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
	    }
	}

	/**
	 * Only IContentVersion elements of the selection are kept. For example, a source plus two
	 * versions sends an array of two. If no version is selected, no check is started.
	 */
	private void doCheckUpdates() {
		ISelection sel = fTree.getSelection();
		IStructuredSelection ss = (IStructuredSelection) sel;
		Iterator iter = ss.iterator();
		ArrayList arr = new ArrayList();
		while (iter.hasNext()) {
			Object selected = iter.next();
			if (selected instanceof IContentVersion) {
				arr.add(selected);
			}
		}
		if (arr.size() > 0) {
			IContentVersion[] vers = new IContentVersion[arr.size()];
			// toArray fills the presized array and returns it with the IContentVersion[] type.
			vers = (IContentVersion[]) arr.toArray(vers);
			AppController.getInstance().checkServiceAsync(vers, ROSAuthorUI.getActiveWorkbenchWindow());
		}
	}

	/**
	 * addRepository returns null on cancel, and then only the listener notification below happens.
	 * An opened repository goes into the controller's group, is removed from the default
	 * RepositoryGroup and is added to the model.
	 */
	private void doOpen() {
		IRepository repo = AddRepositoryDialog.addRepository();
		if (repo != null) {
			AppController.getInstance().getGroup().addExistingRepository(repo, false);
			RepositoryGroup.getDefault().removeRepository(repo);
			AppController.getInstance().addRepositoryToModel(repo);
		}
		fireListeners(new StructuredSelection(fTree.getCheckedElements()));
	}

	/**
	 * In write mode fClear is null and this does nothing.
	 */
	public void setClearCredentialsVisibility() {
		if (fClear != null)
			fClear.setEnabled(CredentialStore.INSTANCE.isAnyCredentialSaved());
	}

	
	/**
	 * Only selected sources count. Their repositories are shown in the dialog for confirmation,
	 * and on OK each source is closed, with deletion decided by the dialog's shouldDelete. An
	 * error closing one source opens an error dialog and the loop goes on to the next source.
	 * Listeners are notified whether or not the dialog was confirmed.
	 */
	private void doClose() {
		ISelection sel = fTree.getSelection();
		IStructuredSelection ss = (IStructuredSelection)sel;
		ArrayList toClose = new ArrayList(ss.size());
		Iterator iter = ss.iterator();
		while (iter.hasNext()) {
			Object next = iter.next();
			if (next instanceof IContentSource) {
				IContentSource src = (IContentSource) next;
				toClose.add(src.getRepository());
			}
		}
		CloseRepositoriesDialog dlg = new CloseRepositoriesDialog(getShell(), toClose);
		if (dlg.open() == IDialogConstants.OK_ID) {
			iter = ss.iterator();
			while (iter.hasNext()) {
				Object next = iter.next();
				if (next instanceof IContentSource) {
					IContentSource source = (IContentSource) next;
					IStatus stat = AppController.getInstance().closeContentSource(source, dlg.shouldDelete());
					if (stat.getSeverity() == IStatus.ERROR)
						ErrorDialog.openError(getShell(), Messages.ContentSelectionBlock_error, Messages.ContentSelectionBlock_errClosing, stat);
				}
			}

		}
		fireListeners(new StructuredSelection(fTree.getCheckedElements()));
	}
	
	private void doPPA() {
		AppController.getInstance().connectToPPAIndexSite(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		setClearCredentialsVisibility();
	}
	

	/**
	 * Expansion, checks and selection are read before setInput because setting the input resets
	 * them in the viewer. After they are restored, the ancestors of each checked element are
	 * recomputed so gray and full checks match the new model. Listeners then receive the
	 * non-grayed checked elements.
	 */
	public void setModel(IContentModel model) {

		Object[] exp = fTree.getExpandedElements();
		Object[] checked = fTree.getCheckedElements();
		ISelection sel = fTree.getSelection();
		fTree.setInput(model);
		fTree.refresh();
		fTree.setExpandedElements(exp);
		fTree.setCheckedElements(checked);
		for (int i = 0; i < checked.length; i++) {
			Object parentElement = getParent(checked[i]);
			if (parentElement!=null) {
				updateCheckState(parentElement);
			}			
		}
		fTree.setSelection(sel);
		updateSelection();
	}

	/**
	 * These listeners follow the viewer's row selection, not the checked content reported through
	 * fireListeners.
	 */
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		fTree.addSelectionChangedListener(listener);
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		fTree.removeSelectionChangedListener(listener);
	}

	/**
	 * Close is enabled for a single source that is not service content, or for several elements
	 * that are all sources. The Check Updates button is re-evaluated only for an empty selection
	 * or for a single element that did not enable Close.
	 */
	public void selectionChanged(SelectionChangedEvent event) {
		ISelection sel = event.getSelection();
		IStructuredSelection ss = (IStructuredSelection)sel;
		if (ss.size() == 1) {
			Object selObj = ss.getFirstElement();
			if ((selObj instanceof IContentSource) && (!(selObj instanceof IServiceContent))) {
				fClose.setEnabled(true);
				return;
			}
		} else if (ss.size() != 0) {
			Iterator iter = ss.iterator();
			while (iter.hasNext()) {
				Object next = iter.next();
				if (!(next instanceof IContentSource)) {
					fClose.setEnabled(false);
					return;
				}
			}
			fClose.setEnabled(true);
			return;
		}
		fClose.setEnabled(false);
		if (fUpdates != null) {
			if (ss.size() == 1) {
				Object first = ss.getFirstElement();
				if (first instanceof IContentVersion) {
					IContentVersion ver = (IContentVersion) first;
					// Only a base version qualifies: a fix, a license or an update leaves the
					// button disabled.
					if (!ver.isFix() && !ver.isLicense() && !ver.isUpdate()) {
						fUpdates.setEnabled(true);
						return;
					}
				}
			}
			fUpdates.setEnabled(false);
		}

		return;
	}
	
	/**
	 * BLOCK shows a gray check and CHECK a full check. Any other value leaves the element
	 * unchanged.
	 */
	private void checkFromState(TriState state, Object element) {
		if (state.State == TriState.BLOCK) {
			fTree.setChecked(element, false);
			fTree.setGrayChecked(element, true);
		} else if (state.State == TriState.CHECK) {
			fTree.setGrayChecked(element, false);
			fTree.setChecked(element, true);
		}
	}
	
	
	/**
	 * The clicked element becomes the selection, and checking it expands its whole subtree. A
	 * version with checked service content and a stored TriState only switches between gray and
	 * full and returns before its ancestors are touched. Sources and items push their state onto
	 * every descendant.
	 */
	public void checkStateChanged(CheckStateChangedEvent event) {

		Object checked = event.getElement();
		fTree.setSelection(new StructuredSelection(checked));

		if (event.getChecked()) {
			fTree.expandToLevel(checked, AbstractTreeViewer.ALL_LEVELS);
		}
		
		if ((checked instanceof IContentSource || checked instanceof IContentItem) && event.getChecked()) {
			// sources and items are gray checked rather than fully checked
			fTree.setGrayChecked(checked, true);
		}

		// A version only changes its own check state; its service content
		// is left as it is.
		if (checked instanceof IContentVersion) {
			// For example, a version in BLOCK state with one checked fix becomes CHECK and shows a
			// full check. Another click returns it to gray.
			Object[] children = getChildren(checked);
			int checkedCount = countChecked(children);
			if (checkedCount > 0) {
				TriState state = (TriState) fStates.get(checked);
				if (state != null) {
					state.nextState();
					checkFromState(state, checked);
					updateSelection();
					return;
				} 
			} else {
				// With no checked service content, the version simply follows the click, and any
				// stored state is reset to CHECK.
				TriState state = (TriState) fStates.get(checked);
				if (state != null) {
					state.State = TriState.CHECK;
				} 
				fTree.setGrayChecked(checked, false);
				fTree.setChecked(checked, event.getChecked());
			}
			if (event.getChecked()) {

			}

		} else {
			// if we are a source or item we are making everybody else match us.
			Object[] children = getChildren(checked);
			// Descends recursively: sources and items get gray checks, while versions and service
			// content get plain checks.
			checkArray(children, event.getChecked());
		}


		// Ancestors are recomputed one level at a time by updateCheckState, which walks up to the
		// root.
		Object parent = getParent(checked);
		if (parent != null) {
			updateCheckState(parent);
		}
		updateSelection();
	}

	/**
	 * Sources and items are only ever gray-checked, so they are never reported here, and neither
	 * is a version in BLOCK state.
	 */
	private void updateSelection() {
		// notify listeners of the checked elements that are not grayed
		Object[] current = fTree.getCheckedElements();
		ArrayList checked = new ArrayList();
		for (int i = 0; i < current.length; i++) {
			if (!fTree.getGrayed(current[i]))
				checked.add(current[i]);
		}
		StructuredSelection ss = new StructuredSelection(checked);
		fireListeners(ss);
	}

	/**
	 * IServiceContent is tested first, so such an object resolves to getServiced(). Sources and
	 * unknown objects return null, which ends the upward walks.
	 */
	private Object getParent(Object modelObject) {
		if (modelObject instanceof IServiceContent) {
			IServiceContent ser = (IServiceContent) modelObject;
			return ser.getServiced();
		}
		if (modelObject instanceof IContentVersion) {
			IContentVersion ver = (IContentVersion) modelObject;
			return ver.getParent();
		} else if (modelObject instanceof IContentItem) {
			IContentItem item = (IContentItem) modelObject;
			return item.getParent();
		} 
		return null;
	}

	/**
	 * Depth first: each element is set before its own descendants.
	 */
	private void checkArray(Object[] elements, boolean state) {
		for (int i = 0; i < elements.length; i++) {
			checkElement(elements[i], state);
			checkChildren(elements[i], state);
		}
	}

	/**
	 * Sources and items never get a plain check: true gives a gray check and false clears it.
	 */
	private void checkElement(Object element, boolean state) {
		if ((element instanceof IContentItem) || (element instanceof IContentSource)) {
			fTree.setGrayChecked(element, state);
		} else
			fTree.setChecked(element, state);
	}

	/**
	 * The empty array for other elements, such as service content, stops the recursion in
	 * checkArray.
	 */
	private Object[] getChildren(Object element) {
		if (element instanceof IContentSource) {
			IContentSource src = (IContentSource) element;
			return src.getContentItems();
		} else if (element instanceof IContentItem) {
			IContentItem item = (IContentItem) element;
			return item.getVersions();
		} else if (element instanceof IContentVersion) {
			IContentVersion ver = (IContentVersion) element;
			return ver.getServiceContent();
		}  
		return new Object[0];
	}

	private void checkChildren(Object element, boolean state) {
		Object[] children = getChildren(element);
		checkArray(children, state);
	}

	/**
	 * Gray-checked elements count as checked, since the viewer reports them as checked.
	 */
	private int countChecked(Object[] items) {
		int checked = 0;
		for (int i = 0; i < items.length; i++) {
			if (fTree.getChecked(items[i]))
				checked++;
		}
		return checked;
	}

	/**
	 * Runs the items through every installed filter in order, leaving what the tree shows under
	 * parent.
	 */
	private Object[] getUnfiltered(Object parent, Object[] items) {
		ViewerFilter[] filters = fTree.getFilters();
		for (int i = 0; i < filters.length; i++) {
			items = filters[i].filter(fTree, parent, items);
		}
		return items;
	}

	/**
	 * Recomputes one element's check from its children, then moves on to its parent until
	 * getParent returns null.
	 */
	private void updateCheckState(Object element) {

		Object[] visible = null;
		int checked = 0;
		// A source is gray-checked if any checked version in the whole tree reports it as its
		// source. Only versions are considered, not items.
		if (element instanceof IContentSource) {
				Object[] ch = fTree.getCheckedElements();
				boolean state = false;
				for (int i = 0; i < ch.length; i++) {
					if (ch[i] instanceof IContentVersion) {
						IContentVersion ver = (IContentVersion) ch[i];
						if (element.equals(ver.getSource())) {
							state = true;
							break;
						}
					}
				}
				checkElement(element, state);

		} else if (element instanceof IServiceContent) {
			// if we are a service fix then our checked states have no impact
			// on anything else
		} else {

			if (element instanceof IContentItem) {
				IContentItem item = (IContentItem) element;
				IContentVersion[] vers = item.getVersions();
				// Only versions shown under the item count. With the recommended filter on, a
				// checked version that is not recommended leaves its item unchecked.
				visible = getUnfiltered(item, vers);
			} else if (element instanceof IContentVersion) {
				IContentVersion ver = (IContentVersion) element;
				IServiceContent[] ser = ver.getServiceContent();
				int ch = countChecked(ser);
				// The first time a version's service content is checked, a new TriState starts in
				// BLOCK and shows the version gray. Later clicks switch it in checkStateChanged.
				if (ch > 0) {
					TriState state = (TriState) fStates.get(ver);
					if (state == null) {
						state = new TriState();
						fStates.put(ver, state);
						checkFromState(state, ver);
					} else {
						// we already have a state for this and we're counting
						// on external events to fire update. So do nothing.
					}
				} else {
					// No service content is checked, so the count below is zero and the version is
					// cleared. The exception is a version whose state was CHECK: it keeps its full
					// check, and the early return skips its ancestors.
					TriState state = (TriState) fStates.get(ver);
					fStates.remove(ver);
					visible = getUnfiltered(ver, ser);
					// a version that was fully checked keeps its own state
					// once none of its service content is checked
					if (state != null && state.State == TriState.CHECK) {
						return;
					}
				}
			}

			// visible stays null when service content is checked, so that version keeps the check
			// set by checkFromState.
			if (visible != null) {
				checked = countChecked(visible);
				checkElement(element, checked > 0);
			}
		}
		Object nextParent = getParent(element);
		if (nextParent != null) {
			updateCheckState(nextParent);
		}
	}

	/**
	 * Listeners are called in registration order. A listener added twice is called twice.
	 */
	protected void fireListeners(IStructuredSelection ss) {
		Iterator iter = fListeners.iterator();
		while (iter.hasNext()) {
			IContentSelectionListener next = (IContentSelectionListener) iter.next();
			next.contentSelectionChanged(ss);
		}
	}

	public void addContentSelectionListener(IContentSelectionListener listener) {
		fListeners.add(listener);
	}

	/**
	 * ArrayList.remove removes only the first matching registration.
	 */
	public void removeContentSelectionListener(IContentSelectionListener listener) {
		fListeners.remove(listener);
	}

	/**
	 * Hides sources that have no repository or are not writable. Every other element passes.
	 */
	private class WritableFilter extends ViewerFilter {
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			if (element instanceof IContentSource) {
				IContentSource src = (IContentSource) element;
				if (src.getRepository() != null && src.isWriteable())
					return true;
				else
					return false;
			}
			return true;
		}
	}
	
	/**
	 * Hides service sources, together with everything under them.
	 */
	private class ServiceFilter extends ViewerFilter {
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			if (element instanceof IContentSource) {
				return !((IContentSource)element).isService();
			}
			return true;
		}
	}
	
	/**
	 * Reads the radio button on each run, so a refresh is needed after it changes. Only versions
	 * are filtered.
	 */
	private class RecommendedFilter extends ViewerFilter {
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			if (fRecommended.getSelection()&&(element instanceof IContentVersion)) {
				return ((IContentVersion) element).isRecommended();
			}
			return true;
		}
	}

	/**
	 * Versions with offerings sort newest first, since the offering comparison is negated. Other
	 * IUIItem elements sort by display string using case-sensitive String.compareTo. Mixed types
	 * or null values fall back to ViewerComparator.
	 */
	private class Sorter extends ViewerComparator {
		
		public int compare(Viewer viewer, Object e1, Object e2) {
			if (e1 instanceof IContentVersion && e2 instanceof IContentVersion) {
				IContentVersion v1 = (IContentVersion)e1;
				IContentVersion v2 = (IContentVersion)e2;
				IOfferingOrFix o1 = v1.getOffering();
				IOfferingOrFix o2 = v2.getOffering();
				if (o1 != null && o2 != null) {
					return -o1.getVersion().compareTo(o2.getVersion());
				}
			} 
			else if (e1 instanceof IUIItem && e2 instanceof IUIItem) {
				String s1 = ((IUIItem)e1).getDisplayString();			
				String s2 = ((IUIItem)e2).getDisplayString();
				if (s1 != null && s2 != null) {
					return s1.compareTo(s2);
				}				
			}
			return super.compare(viewer, e1, e2);
		}
	}

	/**
	 * Holds one of two states and starts in BLOCK, shown as a gray check that updateSelection
	 * leaves out. nextState swaps BLOCK and CHECK.
	 */
	private class TriState {
		final static byte CHECK = 1;
		final static byte BLOCK = 2;
		byte State = TriState.BLOCK;

		TriState() {
		}

		void nextState() {
			if (State == CHECK) {
				State = BLOCK;
			} else if (State == BLOCK)
				State = CHECK;
		}
	}
}
