/* Replacement of the outside library's class, written for this project from its callers: a repository in a folder (or read-only over http): repository.config, offerings/*.xml, artifact files, disks. */
package com.ibm.cic.common.core.internal.repository;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.impl.IArtifactGet;
import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.SimpleIdentity;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.model.proxy.ContentReference;
import com.ibm.cic.common.core.model.proxy.FixReference;
import com.ibm.cic.common.core.model.proxy.OfferingReference;
import com.ibm.cic.common.core.pa.internal.model.SiteRepository;
import com.ibm.cic.common.core.repository.CicFileLocation;
import com.ibm.cic.common.core.repository.ICicLocation;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.IRepositoryInfo;
import com.ibm.cic.common.core.repository.RepositoryGroup;
import com.ibm.cic.common.core.repository.StatusCodes;
import com.ibm.cic.common.core.volrepo.DiskPrompter;
import com.ibm.cic.common.downloads.TransferSessionManager;

public class FolderRepository implements IRepository, IArtifactGet {
	public static final String PLUGIN = "com.ibm.cic.common.core";
	public static final String CONFIG = "repository.config", OFFERINGS = "offerings", ARTIFACTS = "artifacts";
	public static final String INDEX = OFFERINGS + "/index.txt", DISK_TAG = "diskTag.inf";

	private final IRepositoryInfo info;
	private final String loc;
	private final File dir;
	private Properties config = new Properties();
	private Properties diskTag;
	private List<ContentReference> contents = new ArrayList<ContentReference>();
	private final Map<Integer, File> disks = new HashMap<Integer, File>();
	private IStatus status = Status.OK_STATUS;

	public FolderRepository(IRepositoryInfo info) throws CoreException, IOException {
		this.info = info;
		this.loc = info.getLocationStr();
		this.dir = info.getLocation().toFile();
		try {
			load(null);
		} catch (OperationCanceledException e) {
			throw new CoreException(Status.CANCEL_STATUS);
		}
	}

	/** The comparable form of a location: absolute folder path or URL. */
	public static String key(String location) {
		CicFileLocation l = new CicFileLocation(location);
		File f = l.toFile();
		return f == null ? l.toString() : f.getAbsolutePath();
	}

	/** OK when the location is a repository (has repository.config). */
	public static IStatus check(String location, IProgressMonitor monitor) {
		CicFileLocation l = new CicFileLocation(location);
		File d = l.toFile();
		if (d != null) {
			if (!d.isDirectory())
				return error("The folder does not exist: " + d, 0);
			if (!new File(d, CONFIG).isFile())
				return error("Not a repository (no " + CONFIG + "): " + d, 0);
			return Status.OK_STATUS;
		}
		try {
			TransferSessionManager.INSTANCE.openStream(l + "/" + CONFIG, monitor).close();
			return Status.OK_STATUS;
		} catch (OperationCanceledException e) {
			return Status.CANCEL_STATUS;
		} catch (IOException e) {
			return error("Not a repository: " + l + " (" + e.getMessage() + ")", 0);
		}
	}

	private static IStatus error(String msg, int code) {
		return new Status(IStatus.ERROR, PLUGIN, code, msg, null);
	}

	private InputStream open(String rel, IProgressMonitor monitor) throws IOException {
		if (dir == null)
			return TransferSessionManager.INSTANCE.openStream(loc + "/" + rel, monitor);
		return new FileInputStream(new File(dir, rel));
	}

	private static Properties readProps(InputStream in) throws IOException {
		Properties p = new Properties();
		try {
			p.load(in);
		} finally {
			in.close();
		}
		return p;
	}

	private synchronized void load(IProgressMonitor monitor) throws CoreException, IOException {
		IStatus st = check(loc, monitor);
		if (!st.isOK())
			throw new CoreException(st);
		config = readProps(open(CONFIG, monitor));
		diskTag = dir != null && new File(dir, DISK_TAG).isFile() ? readProps(open(DISK_TAG, monitor)) : null;
		List<String> names = new ArrayList<String>();
		if (dir != null) {
			String[] l = new File(dir, OFFERINGS).list();
			if (l != null)
				for (String n : l)
					if (n.endsWith(".xml"))
						names.add(n);
		} else {
			try {
				BufferedReader r = new BufferedReader(new InputStreamReader(open(INDEX, monitor), StandardCharsets.UTF_8));
				try {
					for (String s = r.readLine(); s != null; s = r.readLine())
						if (s.trim().length() > 0)
							names.add(s.trim());
				} finally {
					r.close();
				}
			} catch (IOException e) {
				// no index: an empty repository
			}
		}
		names.sort(null);
		List<ContentReference> read = new ArrayList<ContentReference>();
		MultiStatus ms = new MultiStatus(PLUGIN, 0, "Some offering files could not be read", null);
		for (String n : names) {
			try {
				InputStream in = open(OFFERINGS + "/" + n, monitor);
				try {
					read.add(ContentReference.read(in, this, n, dir));
				} finally {
					in.close();
				}
			} catch (OperationCanceledException e) {
				throw e;
			} catch (Exception e) {
				ms.add(new Status(IStatus.WARNING, PLUGIN, n + ": " + e.getMessage(), e));
			}
		}
		contents = read;
		status = ms.isOK() ? Status.OK_STATUS : ms;
	}

	public void refresh() {
		try {
			load(null);
		} catch (Exception e) {
			status = new Status(IStatus.ERROR, PLUGIN, e.getMessage() == null ? e.toString() : e.getMessage(), e);
		}
	}

	public String getLocationStr() {
		return loc;
	}

	public ICicLocation getLocation() {
		return info.getLocation();
	}

	public IRepositoryInfo getRepositoryInfo() {
		return info;
	}

	public String getName() {
		if (info.getName() != null)
			return info.getName();
		return config.getProperty("name", loc);
	}

	public boolean isWritable() {
		return dir != null && !"true".equals(config.getProperty("readOnly")) && dir.canWrite();
	}

	public Properties getConfig() {
		return config;
	}

	public IStatus getStatus(boolean refresh, IProgressMonitor monitor) {
		return status;
	}

	public <T> T getAdapter(Class<T> c) {
		if (c == SiteRepository.class)
			return c.cast(SiteRepository.adapt(this));
		if (c.isInstance(this))
			return c.cast(this);
		return null;
	}

	private synchronized List<ContentReference> snapshot() {
		return new ArrayList<ContentReference>(contents);
	}

	public List getAllContentElements(IProgressMonitor monitor) {
		return snapshot();
	}

	public List<IOffering> getAllUpdates(IIdentity baseId, Version baseVersion, IProgressMonitor monitor) {
		List<IOffering> l = new ArrayList<IOffering>();
		for (ContentReference c : snapshot())
			if (c instanceof OfferingReference && ((OfferingReference) c).isUpdate()
					&& ((OfferingReference) c).getBaseOfferingId().equals(baseId.getId())
					&& new Version(((OfferingReference) c).getBaseOfferingVersion()).equals(baseVersion))
				l.add((IOffering) c);
		return l;
	}

	public List getAllFixes(IProgressMonitor monitor) {
		List<IContent> l = new ArrayList<IContent>();
		for (ContentReference c : snapshot())
			if (c instanceof FixReference)
				l.add(c);
		return l;
	}

	public IOffering findOffering(IIdentity id, Version version, IProgressMonitor monitor) {
		for (ContentReference c : snapshot())
			if (c instanceof OfferingReference && c.getIdentity().equals(id) && c.getVersion().equals(version))
				return (IOffering) c;
		return null;
	}

	public IOffering findUpdate(IIdentity id, Version version, IProgressMonitor monitor) {
		IOffering o = findOffering(id, version, monitor);
		return o != null && ((OfferingReference) o).isUpdate() ? o : null;
	}

	private ContentReference own(Object c) {
		for (ContentReference o : snapshot())
			if (o.equals(c))
				return o;
		return null;
	}

	public IContent addContent(IContent content) throws IOException {
		ContentReference c = (ContentReference) content;
		String base = c instanceof OfferingReference ? ((OfferingReference) c).getBaseOfferingId() : ((FixReference) c).getOfferingId() == null ? null : ((FixReference) c).getOfferingId().getId();
		String baseVer = c instanceof OfferingReference ? ((OfferingReference) c).getBaseOfferingVersion() : ((FixReference) c).getOfferingVersion() == null ? null : ((FixReference) c).getOfferingVersion().toString();
		String name = c.getIdentity().getId() + "_" + c.getVersion() + (c instanceof FixReference ? "_fix" : "") + ".xml";
		return write(name, c.toXml(c.getInstallableUnits(), base, baseVer, dir));
	}

	private synchronized ContentReference write(String name, String xml) throws IOException {
		if (!isWritable())
			throw new IOException("Repository is read-only: " + loc);
		File f = new File(dir, OFFERINGS + "/" + name);
		f.getParentFile().mkdirs();
		Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8);
		try {
			w.write(xml);
		} finally {
			w.close();
		}
		ContentReference added;
		InputStream in = new FileInputStream(f);
		try {
			added = ContentReference.read(in, this, name, dir);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			in.close();
		}
		contents.remove(added);
		contents.add(added);
		writeIndex();
		return added;
	}

	public void unsetUpdateOffering(IOffering update) {
		ContentReference c = own(update);
		if (!(c instanceof OfferingReference) || !((OfferingReference) c).isUpdate())
			return;
		Version bv = new Version(((OfferingReference) c).getBaseOfferingVersion());
		String bid = ((OfferingReference) c).getBaseOfferingId();
		if (findOffering(new SimpleIdentity(bid), bv, null) != null)
			return; // the base is here: it stays an update
		IOffering base = RepositoryGroup.findOfferingInAllGroups(new SimpleIdentity(bid), bv);
		List<IInstallableUnit> units = new ArrayList<IInstallableUnit>(c.getInstallableUnits());
		List<String> ids = new ArrayList<String>();
		for (IInstallableUnit u : units)
			ids.add(u.getIdentity().getId());
		if (base != null)
			for (Object o : base.getInstallableUnits())
				if (!ids.contains(((IInstallableUnit) o).getIdentity().getId()))
					units.add((IInstallableUnit) o);
		try {
			write(c.getFileName(), c.toXml(units, null, null, dir));
		} catch (IOException e) {
			status = new Status(IStatus.ERROR, PLUGIN, e.getMessage(), e);
		}
	}

	public synchronized IStatus deleteContent(IOfferingOrFix content) throws IOException {
		ContentReference c = own(content);
		if (c == null)
			return error("Not in repository " + loc + ": " + content, StatusCodes.CONTENT_NOT_FOUND);
		if (!isWritable())
			return error("Repository is read-only: " + loc, 0);
		File f = new File(dir, OFFERINGS + "/" + c.getFileName());
		if (!f.isFile())
			return error("Not in repository " + loc + " (its file is gone): " + content, StatusCodes.CONTENT_NOT_FOUND);
		if (!f.delete())
			throw new IOException("Could not delete " + f);
		contents.remove(c);
		writeIndex();
		return Status.OK_STATUS;
	}

	/** Rewrites offerings/index.txt from the offering files present. */
	public synchronized IStatus writeIndex() {
		StringBuilder b = new StringBuilder();
		for (ContentReference c : contents)
			b.append(c.getFileName()).append('\n');
		try {
			new File(dir, OFFERINGS).mkdirs();
			OutputStream o = new FileOutputStream(new File(dir, INDEX));
			try {
				o.write(b.toString().getBytes(StandardCharsets.UTF_8));
			} finally {
				o.close();
			}
			return Status.OK_STATUS;
		} catch (IOException e) {
			return new Status(IStatus.ERROR, PLUGIN, e.getMessage(), e);
		}
	}

	/** The artifact paths named by this repository's offerings and fixes. */
	public List<String> getUsedArtifactPaths() {
		List<String> l = new ArrayList<String>();
		for (IArtifact a : artifacts())
			l.add(a.getKey().getPath());
		return l;
	}

	private List<IArtifact> artifacts() {
		List<IArtifact> l = new ArrayList<IArtifact>();
		for (ContentReference c : snapshot())
			for (Object u : c.getInstallableUnits())
				for (Object a : ((IInstallableUnit) u).getAdapterData().getArtifacts())
					l.add((IArtifact) a);
		return l;
	}

	public File getFolder() {
		return dir;
	}

	// ---- artifacts and disks

	/** The disk holding the path in this repository (from its own offering files), 1 when not named. */
	private int diskOf(IArtifact a) {
		for (IArtifact o : artifacts())
			if (o.getKey().equals(a.getKey()))
				return o.getDisk();
		return 1;
	}

	private boolean isDisk(File f, int n) {
		return f != null && DiskPrompter.check(f, setId(), n).isOK();
	}

	private String setId() {
		return config.getProperty("diskSetId", diskTag == null ? null : diskTag.getProperty("setId"));
	}

	/** The folder of disk n, asking for the disk when prompt is true and it is not there; null when cancelled. */
	private synchronized File diskFolder(int n, boolean prompt) {
		if (n <= 1 || dir == null)
			return dir;
		File f = disks.get(Integer.valueOf(n));
		if (isDisk(f, n))
			return f;
		f = new File(dir.getParentFile(), "disk" + n);
		if (!isDisk(f, n) && prompt) {
			String label = diskTag != null ? diskTag.getProperty("label", getName()) : getName();
			f = DiskPrompter.INSTANCE.askForDisk(f, label, setId(), n);
		}
		if (f != null)
			disks.put(Integer.valueOf(n), f);
		return f;
	}

	private File fileOf(IArtifact a, boolean prompt) {
		File d = diskFolder(diskOf(a), prompt);
		return d == null ? null : new File(d, a.getKey().getPath());
	}

	private IStatus notFound(IArtifact a) {
		return error("Artifact not found in " + loc + ": " + a.getKey().getPath(), StatusCodes.CONTENT_NOT_FOUND);
	}

	public IStatus existsArtifact(IArtifactSession session, IArtifact a, IProgressMonitor monitor) {
		if (dir == null) {
			try {
				open(a.getKey().getPath(), monitor).close();
				return Status.OK_STATUS;
			} catch (IOException e) {
				return notFound(a);
			}
		}
		File f = fileOf(a, false);
		long size = a.getContentInfo().getSize();
		if (f != null && f.isFile() && (size <= 0 || f.length() == size))
			return Status.OK_STATUS;
		return notFound(a);
	}

	public IStatus getArtifactFile(IArtifactSession session, IArtifact a, IPath target, IProgressMonitor monitor) {
		InputStream in;
		try {
			if (dir == null)
				in = open(a.getKey().getPath(), monitor);
			else {
				File f = fileOf(a, true);
				if (f == null)
					return Status.CANCEL_STATUS;
				if (!f.isFile())
					return notFound(a);
				in = new FileInputStream(f);
			}
		} catch (OperationCanceledException e) {
			return Status.CANCEL_STATUS;
		} catch (IOException e) {
			return notFound(a);
		}
		File out = target.toFile();
		try {
			out.getParentFile().mkdirs();
			OutputStream o = new FileOutputStream(out);
			try {
				in.transferTo(o);
			} finally {
				o.close();
			}
			return Status.OK_STATUS;
		} catch (IOException e) {
			out.delete();
			return new Status(IStatus.ERROR, PLUGIN, "Could not copy " + a.getKey().getPath() + ": " + e.getMessage(), e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	public boolean equals(Object o) {
		return o instanceof FolderRepository && key(loc).equals(key(((FolderRepository) o).loc));
	}

	public int hashCode() {
		return key(loc).hashCode();
	}

	public String toString() {
		return loc;
	}
}
