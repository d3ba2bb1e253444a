/* Stand-in of the outside library's class, written for this project from its callers: the PPA adapter of a repository that is the PPA index or one of its sites; the index lists its sites in sites.properties (<number>=<site name>). */
package com.ibm.cic.common.core.pa.internal.model;

import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.utils.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

public class SiteRepository {

	public static final String SITES_FILE = "sites.properties"; //$NON-NLS-1$

	private final IRepository repository;
	private final boolean index;

	private SiteRepository(IRepository repository, boolean index) {
		this.repository = repository;
		this.index = index;
	}

	/** Non-null when the repository's location is the PPA index or under it (one of its sites). */
	public static SiteRepository adapt(IRepository repository) {
		String loc = repository == null ? null : repository.getLocationStr();
		if (loc == null) {
			return null;
		}
		String l = normalize(loc);
		String ppa = normalize(SiteRepositoryConfigurator.getIbmPassportAdvantageSiteUrl());
		if (l.equals(ppa)) {
			return new SiteRepository(repository, true);
		}
		if (l.startsWith(ppa + "/")) { //$NON-NLS-1$
			return new SiteRepository(repository, false);
		}
		return null;
	}

	private static String normalize(String loc) {
		String s;
		if (FileUtil.isHttp(loc)) {
			s = loc;
		} else {
			s = FileUtil.toFile(loc).getAbsoluteFile().toPath().normalize().toString().replace('\\', '/');
		}
		while (s.length() > 1 && s.endsWith("/")) { //$NON-NLS-1$
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	public IRepository getRepository() {
		return repository;
	}

	/** The sites of the index sorted by number; empty for a site repository or without sites.properties. */
	public List<Site> getSites() {
		List<Site> sites = new ArrayList<Site>();
		if (!index) {
			return sites;
		}
		String base = repository.getLocationStr();
		while (base.endsWith("/") || base.endsWith("\\")) { //$NON-NLS-1$ //$NON-NLS-2$
			base = base.substring(0, base.length() - 1);
		}
		Properties props = new Properties();
		try {
			InputStream in = FileUtil.openStream(base + "/" + SITES_FILE); //$NON-NLS-1$
			try {
				props.load(new InputStreamReader(in, "UTF-8")); //$NON-NLS-1$
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return sites;
		}
		for (String number : props.stringPropertyNames()) {
			String n = number.trim();
			sites.add(new Site(n, props.getProperty(number).trim(),
					base + "/" + SiteRepositoryConfigurator.getSiteNumberPrefix() + n)); //$NON-NLS-1$
		}
		Collections.sort(sites, new Comparator<Site>() {
			public int compare(Site a, Site b) {
				Long x = number(a), y = number(b);
				if (x != null && y != null) {
					return x.compareTo(y);
				}
				if (x != null || y != null) {
					return x != null ? -1 : 1;
				}
				return a.getNumber().compareTo(b.getNumber());
			}
		});
		return sites;
	}

	private static Long number(Site s) {
		try {
			return Long.valueOf(s.getNumber());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
