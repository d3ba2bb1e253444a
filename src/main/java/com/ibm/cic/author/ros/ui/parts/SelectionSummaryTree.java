/*
 * Groups a model's selected versions under their content source and shows them in a two-column
 * tree viewer. The constructor builds the tree and fills it through refresh. refresh rebuilds
 * fGroups, and both providers read that map directly and ignore the viewer input, so refresh must
 * be called again whenever the model's selection changes. Without a result provider, each row gets
 * its ordinary model image.
 */
package com.ibm.cic.author.ros.ui.parts;

import com.ibm.cic.author.ros.ui.Messages;
import com.ibm.cic.author.ros.ui.PUImages;
import com.ibm.cic.ros.ui.internal.model.ContentSelectionBasedModel;
import com.ibm.cic.ros.ui.model.IContentItem;
import com.ibm.cic.ros.ui.model.IContentSource;
import com.ibm.cic.ros.ui.model.IContentVersion;
import com.ibm.cic.ros.ui.model.IServiceContent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Read-only tree of the versions selected in a model, grouped by their source: the first column
 * shows the package, the second the version. With a result provider, a version's icon shows
 * whether the operation succeeded or failed for it.
 */
public class SelectionSummaryTree extends Composite {
	private ContentSelectionBasedModel fModel;
	private IResultProvider fResults;
	private TreeViewer fViewer;
	/** Source (or a version without source) to its selected versions, rebuilt on refresh. */
	private LinkedHashMap fGroups = new LinkedHashMap();

	/**
	 * A null model gives an empty tree, and null results means no success or failure icons.
	 */
	public SelectionSummaryTree(Composite parent, int style, ContentSelectionBasedModel model, IResultProvider results) {
		super(parent, style);
		fModel = model;
		fResults = results;
		setBackground(parent.getBackground());
		GridLayout layout = new GridLayout(1, true);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);

		// SINGLE allows one selected row at a time, and FULL_SELECTION highlights that row across
		// both columns.
		Tree tree = new Tree(this, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = 150;
		tree.setLayoutData(gd);
		TreeColumn col = new TreeColumn(tree, SWT.LEFT);
		col.setText(Messages.SelectionSummaryTree_header1);
		col.setWidth(320);
		col = new TreeColumn(tree, SWT.LEFT);
		col.setText(Messages.SelectionSummaryTree_header2);
		col.setWidth(160);

		// The viewer has to exist before refresh, because refresh sets its input and expands it.
		fViewer = new TreeViewer(tree);
		fViewer.setContentProvider(new SummaryContentProvider());
		fViewer.setLabelProvider(new SummaryLabelProvider());
		refresh();
	}

	/**
	 * Rereads the model's selection and shows it fully expanded.
	 */
	public void refresh() {
		// Cleared first so that groups of versions no longer selected do not remain.
		fGroups.clear();
		IContentVersion[] vers = fModel == null ? null : fModel.getSelection();
		if (vers != null) {
			for (int i = 0; i < vers.length; i++) {
				if (vers[i] == null)
					continue;
				// Example: A1 and A2 from source S, plus B with no source, give {S: [A1, A2], B:
				// []}, with keys in first-seen order.
				Object key = vers[i].getSource() != null ? (Object) vers[i].getSource() : vers[i];
				List list = (List) fGroups.get(key);
				if (list == null) {
					list = new ArrayList();
					fGroups.put(key, list);
				}
				// A version without a source is its own key, so it is left out of its own list and
				// shows as a top-level leaf.
				if (key != vers[i])
					list.add(vers[i]);
			}
		}
		// Setting the map as input makes the viewer reread it through the content provider.
		fViewer.setInput(fGroups);
		fViewer.expandAll();
	}

	/**
	 * The package name of a version: its item's, the serviced version's item's, else the
	 * offering's own name.
	 */
	static String getPackageName(IContentVersion ver) {
		// If the version has no item, a serviced version's item is tried, then the offering's
		// name, then the version's own display string.
		IContentItem item = ver.getParent();
		if (item == null && ver instanceof IServiceContent && ((IServiceContent) ver).getServiced() != null)
			item = ((IServiceContent) ver).getServiced().getParent();
		if (item != null)
			return item.getDisplayString();
		return ver.getOffering() != null ? ver.getOffering().getName() : ver.getDisplayString();
	}

	private class SummaryContentProvider implements ITreeContentProvider {
		public Object[] getElements(Object input) {
			// The top-level rows are the map keys in insertion order: sources, and versions that
			// have no source.
			return fGroups.keySet().toArray();
		}

		public Object[] getChildren(Object parent) {
			List list = (List) fGroups.get(parent);
			// A version used as a key always stays a leaf, and an element that is not a key has no
			// children.
			return list == null || parent instanceof IContentVersion ? new Object[0] : list.toArray();
		}

		public Object getParent(Object element) {
			// Only a version nested under a source reports a parent; top-level keys return null.
			if (element instanceof IContentVersion && fGroups.get(element) == null)
				return ((IContentVersion) element).getSource();
			return null;
		}

		public boolean hasChildren(Object element) {
			// Delegates to getChildren so that expand arrows appear only where children exist.
			return getChildren(element).length > 0;
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	private class SummaryLabelProvider extends LabelProvider implements ITableLabelProvider {
		public Image getColumnImage(Object element, int columnIndex) {
			// Icons appear only in the package column.
			if (columnIndex != 0)
				return null;
			// Only versions get outcome icons, and only when a provider is set; RESULT_NONE falls
			// through to the ordinary model image.
			if (fResults != null && element instanceof IContentVersion) {
				byte result = fResults.getResult(element);
				if (result == IResultProvider.RESULT_SUCCEEDED)
					return PUImages.getInstance().getImage(PUImages.OBJ_OK16);
				if (result == IResultProvider.RESULT_FAILED)
					return PUImages.getInstance().getImage(PUImages.OBJ_FAIL16);
			}
			return PUImages.getInstance().getModelItemImage(element);
		}

		public String getColumnText(Object element, int columnIndex) {
			if (element instanceof IContentVersion) {
				IContentVersion ver = (IContentVersion) element;
				// Version rows show the package name, then the version string; source rows show
				// their name in the first column only.
				return columnIndex == 0 ? getPackageName(ver) : ver.getDisplayString();
			}
			if (element instanceof IContentSource && columnIndex == 0)
				return ((IContentSource) element).getDisplayString();
			return ""; //$NON-NLS-1$
		}
	}
}
