/* Replacement of the outside library's class, written for this project from its callers: common part of offerings, updates and fixes: reads and writes one offering file. */
package com.ibm.cic.common.core.model.proxy;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.osgi.framework.Version;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.Information;
import com.ibm.cic.common.core.model.InstallableUnit;
import com.ibm.cic.common.core.model.SimpleIdentity;
import com.ibm.cic.common.core.model.adapterdata.Artifact;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.eclipseAdapterData.EclipseAdapterData;

public abstract class ContentReference implements IOfferingOrFix {
	protected String id, name, vendor, description, license, baseId, baseVersion, fileName;
	protected Version version;
	protected Properties properties = new Properties();
	protected List<IInstallableUnit> units = new ArrayList<IInstallableUnit>();
	protected IRepository repository;

	/**
	 * Reads one offering file (root element offering or fix). root is the folder of disk 1 (null
	 * over http); a missing artifact size is taken from the file when it is there.
	 */
	public static ContentReference read(InputStream in, IRepository repo, String fileName, File root) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); // no external entities from remote files
		Element e = f.newDocumentBuilder().parse(in).getDocumentElement();
		ContentReference c;
		if ("offering".equals(e.getTagName()))
			c = new OfferingReference();
		else if ("fix".equals(e.getTagName()))
			c = new FixReference();
		else
			throw new IllegalArgumentException(fileName + ": root must be <offering> or <fix>");
		c.repository = repo;
		c.fileName = fileName;
		c.id = req(e, "id", fileName);
		c.version = new Version(req(e, "version", fileName));
		c.name = attr(e, "name", c.id);
		c.vendor = attr(e, "vendor", null);
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Element k = (Element) n;
			String t = k.getTagName();
			if ("description".equals(t))
				c.description = k.getTextContent().trim();
			else if ("license".equals(t))
				c.license = k.getTextContent().trim();
			else if ("property".equals(t))
				c.properties.setProperty(req(k, "name", fileName), attr(k, "value", ""));
			else if ("base".equals(t)) {
				c.baseId = req(k, "id", fileName);
				c.baseVersion = req(k, "version", fileName);
			} else if ("unit".equals(t))
				c.units.add(readUnit(k, fileName, root));
		}
		return c;
	}

	private static InstallableUnit readUnit(Element u, String fileName, File root) {
		List<String> sel = new ArrayList<String>();
		for (String s : attr(u, "select", "").split("[,\\s]+"))
			if (s.length() > 0)
				sel.add(s);
		EclipseAdapterData data = new EclipseAdapterData();
		for (Node n = u.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element) || !"artifact".equals(((Element) n).getTagName()))
				continue;
			Element a = (Element) n;
			String path = req(a, "path", fileName);
			int disk = Integer.parseInt(attr(a, "disk", "1"));
			String size = attr(a, "size", null);
			long len = 0;
			if (size != null)
				len = Long.parseLong(size);
			else if (root != null) {
				File d = disk <= 1 ? root : new File(root.getParentFile(), "disk" + disk);
				len = new File(d, path).length();
			}
			data.addArtifact(new Artifact(attr(a, "id", new File(path).getName()), path, len, disk,
					"true".equals(attr(a, "agentBundle", null))));
		}
		return new InstallableUnit(req(u, "id", fileName), sel, data);
	}

	private static String attr(Element e, String n, String def) {
		return e.hasAttribute(n) ? e.getAttribute(n) : def;
	}

	private static String req(Element e, String n, String fileName) {
		if (!e.hasAttribute(n))
			throw new IllegalArgumentException(fileName + ": <" + e.getTagName() + "> needs " + n);
		return e.getAttribute(n);
	}

	/**
	 * This content as an offering file; with a null base it is written as a plain offering. An
	 * unknown artifact size (0, its disk was not there when read) is the size of the file in folder.
	 */
	public String toXml(Collection<IInstallableUnit> withUnits, String base, String baseVer, File folder) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<");
		String root = this instanceof FixReference ? "fix" : "offering";
		b.append(root).append(" id=\"").append(esc(id)).append("\" version=\"").append(version)
				.append("\" name=\"").append(esc(name)).append('"');
		if (vendor != null)
			b.append(" vendor=\"").append(esc(vendor)).append('"');
		b.append(">\n");
		if (description != null)
			b.append("  <description>").append(esc(description)).append("</description>\n");
		for (String k : properties.stringPropertyNames())
			b.append("  <property name=\"").append(esc(k)).append("\" value=\"").append(esc(properties.getProperty(k))).append("\"/>\n");
		if (base != null)
			b.append("  <base id=\"").append(esc(base)).append("\" version=\"").append(esc(baseVer)).append("\"/>\n");
		if (license != null)
			b.append("  <license>").append(esc(license)).append("</license>\n");
		for (IInstallableUnit iu : withUnits) {
			b.append("  <unit id=\"").append(esc(iu.getIdentity().getId())).append('"');
			if (iu instanceof InstallableUnit && !((InstallableUnit) iu).getSelectors().isEmpty())
				b.append(" select=\"").append(esc(String.join(",", ((InstallableUnit) iu).getSelectors()))).append('"');
			b.append(">\n");
			for (Object o : iu.getAdapterData().getArtifacts()) {
				IArtifact a = (IArtifact) o;
				long size = a.getContentInfo().getSize();
				if (size <= 0 && folder != null)
					size = new File(folder, a.getKey().getPath()).length();
				b.append("    <artifact id=\"").append(esc(a.getKey().getId().getId())).append("\" path=\"")
						.append(esc(a.getKey().getPath())).append("\" size=\"").append(size).append('"');
				if (a.isAgentBundle())
					b.append(" agentBundle=\"true\"");
				b.append("/>\n");
			}
			b.append("  </unit>\n");
		}
		return b.append("</").append(root).append(">\n").toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public String getFileName() {
		return fileName;
	}

	public IIdentity getIdentity() {
		return new SimpleIdentity(id);
	}

	public Version getVersion() {
		return version;
	}

	public Information getInformation() {
		return new Information(version.toString(), description);
	}

	public Properties getProperties() {
		return properties;
	}

	public String getName() {
		return name;
	}

	public String getVendor() {
		return vendor;
	}

	public IRepository getRepository() {
		return repository;
	}

	public Collection getInstallableUnits() {
		return units;
	}

	public String getLicenseText() {
		return license;
	}

	/** Offerings and fixes are equal by kind, id and version, whatever repository they are in. */
	public boolean equals(Object o) {
		if (o == null || o.getClass() != getClass())
			return false;
		ContentReference c = (ContentReference) o;
		return id.equals(c.id) && version.equals(c.version);
	}

	public int hashCode() {
		return id.hashCode() * 31 + version.hashCode();
	}

	public String toString() {
		return id + "_" + version;
	}
}
