package com.ibm.cic.ros.ui.internal.model;

import com.ibm.cic.author.ros.ui.Messages;
import com.ibm.cic.author.ros.ui.ROSAuthorUI;
import com.ibm.cic.common.core.preferences.ICicPreferenceConstants;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.ros.ui.model.IContentModel;
import com.ibm.cic.ros.ui.model.IContentSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The opened content sources, kept in <code>content.xml</code> as one <code>source</code> element
 * per source. The PPA source is not stored; it comes back when its preference is enabled.
 */
public class ContentModel implements IContentModel {

	private static final String ELEM_ROOT = "content"; //$NON-NLS-1$
	private static final String ELEM_SOURCE = "source"; //$NON-NLS-1$

	private ArrayList fSources = new ArrayList(); // of IContentSource

	public ContentModel() {
	}

	/**
	 * Returns the source already in the model that stands for the same repository, or null.
	 */
	private IContentSource find(IContentSource src) {
		for (Iterator iter = this.fSources.iterator(); iter.hasNext();) {
			IContentSource next = (IContentSource) iter.next();
			// The same object or an equal one counts as a match before any other rule is tried.
			if (next == src || next.equals(src))
				return next;
			// Any two PPA sources match each other, so the model holds at most one of them. A PPA
			// source never matches a plain source. PPA is tested first, so a PPA source is never
			// compared by location.
			if (next instanceof PPAContentSource || src instanceof PPAContentSource) {
				if (next instanceof PPAContentSource && src instanceof PPAContentSource)
					return next;
			} else if (next instanceof ContentSource && src instanceof ContentSource) {
				String loc = ((ContentSource) next).fLocation;
				// A null location matches nothing, so sources without a location are kept apart
				// unless they are equal.
				if (loc != null && loc.equals(((ContentSource) src).fLocation))
					return next;
			}
		}
		return null;
	}

	/**
	 * When the repository is already in the model, its source is returned and takes the given
	 * repository, so a reopen reads the repository as it is now.
	 */
	public synchronized IContentSource addContentSource(IRepository repo) {
		// This source is built only for the lookup and is dropped when a matching source already
		// exists.
		ContentSource src = new ContentSource(repo);
		IContentSource old = find(src);
		if (old == null) {
			this.fSources.add(src);
			return src;
		}
		// A PPA source keeps its own repository; only a plain source takes the new one.
		if (old instanceof ContentSource && !(old instanceof PPAContentSource))
			((ContentSource) old).fRepo = repo;
		return old;
	}

	public synchronized void addContentSource(IContentSource source) {
		if (find(source) == null)
			this.fSources.add(source);
	}

	public synchronized void removeContentSource(IContentSource source) {
		IContentSource old = find(source);
		if (old != null)
			this.fSources.remove(old);
	}

	public synchronized IContentSource[] getSources() {
		// This is a fresh array, so callers can walk it while the model changes.
		IContentSource[] ret = new IContentSource[this.fSources.size()];
		return (IContentSource[]) this.fSources.toArray(ret);
	}

	/**
	 * Opens each source in turn; a source that fails to open stays in the model without content.
	 */
	public void openSources(IProgressMonitor monitor) {
		// This method is not synchronized, so the model stays usable while sources open. Sources
		// added after this snapshot are not opened.
		IContentSource[] sources = getSources();
		// Each source gets 10 work units through its own SubProgressMonitor; 3 sources give a
		// total of 30.
		monitor.beginTask(Messages.ContentModel_taskNameOpen, sources.length * 10);
		try {
			for (int i = 0; i < sources.length; i++) {
				if (monitor.isCanceled())
					break;
				IStatus stat = sources[i].open(new SubProgressMonitor(monitor, 10));
				// Only errors are logged; warnings and a null status are dropped.
				if (stat != null && stat.getSeverity() == IStatus.ERROR)
					log(stat, null);
			}
		} finally {
			monitor.done();
		}
	}

	/**
	 * Replaces the sources by those stored in the file. Sources are not opened here.
	 */
	public synchronized void read(File file) {
		// The list is cleared before parsing, so a missing or unreadable file leaves an empty
		// model, plus PPA when it is enabled.
		this.fSources.clear();
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			NodeList nodes = doc.getDocumentElement().getElementsByTagName(ELEM_SOURCE);
			for (int i = 0; i < nodes.getLength(); i++) {
				ContentSource src = new ContentSource();
				src.fromElement((Element) nodes.item(i));
				// Entries without a location are skipped.
				if (src.fLocation != null && src.fLocation.length() > 0)
					addContentSource(src);
			}
		} catch (Exception e) {
			log(null, e);
		}
		// The PPA source is added even when reading the file failed.
		if (isPPAEnabled())
			addContentSource(new PPAContentSource());
	}

	private boolean isPPAEnabled() {
		// Outside the running plug-in there are no preferences, so PPA counts as disabled.
		if (ROSAuthorUI.getDefault() == null)
			return false;
		Preferences prefs = ROSAuthorUI.getDefault().getPluginPreferences();
		String site = prefs.getString(ICicPreferenceConstants.PASSPORT_ADVANTAGE_SITE_ID.key());
		return prefs.getBoolean(ICicPreferenceConstants.PASSPORT_ADVANTAGE_ENABLED.key())
				&& site != null && site.length() > 0;
	}

	/**
	 * Writes every source that can be stored; the PPA source is skipped.
	 */
	public synchronized void write(File file) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement(ELEM_ROOT);
			doc.appendChild(root);
			for (Iterator iter = this.fSources.iterator(); iter.hasNext();) {
				IContentSource src = (IContentSource) iter.next();
				// store returns null for a source that cannot be stored, such as PPA, and that
				// source is left out.
				Element elem = src.store(doc.createElement(ELEM_SOURCE));
				if (elem != null)
					root.appendChild(elem);
			}
			// A bare file name has no parent directory to create.
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
			OutputStream out = new FileOutputStream(file);
			try {
				t.transform(new DOMSource(doc), new StreamResult(out));
			} finally {
				// The stream is closed even when the transform fails. Failures are only logged, so
				// the file may be left partly written.
				out.close();
			}
		} catch (Exception e) {
			log(null, e);
		}
	}

	private static void log(IStatus status, Exception e) {
		// Without the plug-in only an exception trace is printed; a status passed on its own is
		// dropped.
		if (ROSAuthorUI.getDefault() == null) {
			if (e != null)
				e.printStackTrace();
			return;
		}
		if (status == null)
			status = new Status(IStatus.ERROR, ROSAuthorUI.getBundleSymbolicName(), String.valueOf(e.getMessage()), e);
		ROSAuthorUI.getDefault().getLog().log(status);
	}

}
