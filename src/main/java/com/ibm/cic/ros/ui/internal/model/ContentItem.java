package com.ibm.cic.ros.ui.internal.model;

import com.ibm.cic.common.core.model.IFix;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.proxy.IOfferingReference;
import com.ibm.cic.ros.ui.model.IContentItem;
import com.ibm.cic.ros.ui.model.IContentSource;
import com.ibm.cic.ros.ui.model.IContentVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Version;

/**
 * A package of a content source: all versions, updates and fixes of one offering id.
 */
public class ContentItem implements IContentItem {

	private String fId;
	private IOfferingOrFix fFirst;
	private ContentSource fParent;
	/**
	 * A raw list of IContentVersion.
	 */
	private ArrayList fVersions = new ArrayList(); // of IContentVersion

	/**
	 * The package id comes from the first offering; the offering is not added as a version here.
	 */
	public ContentItem(IOfferingOrFix first, ContentSource parent) {
		this.fFirst = first;
		this.fParent = parent;
		// The id is fixed from the first offering and never changes as versions are added.
		this.fId = getPackageId(first);
	}

	/**
	 * The package a content belongs to: a fix belongs to the offering it fixes, an update to its
	 * base offering, anything else to its own id.
	 */
	static String getPackageId(IOfferingOrFix off) {
		if (off instanceof IFix) {
			IFix fix = (IFix) off;
			if (fix.getOfferingId() != null)
				return fix.getOfferingId().getId();
		} else if (off instanceof IOfferingReference) {
			IOfferingReference ref = (IOfferingReference) off;
			if (ref.isUpdate() && ref.getBaseOfferingId() != null)
				return ref.getBaseOfferingId();
		}
		// The identity must not be null; a fix without an offering id, or an update without a base
		// id, falls back to its own id.
		return off.getIdentity().getId();
	}

	public IContentVersion addVersion(IOfferingOrFix offering) {
		ContentVersion ver = new ContentVersion(offering, this);
		this.fVersions.add(ver);
		// Every add runs all three passes again over every version.
		updateRecommended(this.fVersions);
		return ver;
	}

	public IContentVersion[] getVersions() {
		IContentVersion[] ret = new IContentVersion[this.fVersions.size()];
		return (IContentVersion[]) this.fVersions.toArray(ret);
	}

	public IContentSource getParent() {
		return this.fParent;
	}

	public boolean hasChildren() {
		return this.fVersions.size() > 0;
	}

	/**
	 * The name of the first offering that is not a fix, else of the first content, else the id.
	 */
	public String getDisplayString() {
		String name = null;
		// The search stops at the first non-fix that has a name; a non-fix without a name does not
		// stop it.
		for (Iterator iter = this.fVersions.iterator(); iter.hasNext() && name == null;) {
			IOfferingOrFix off = ((IContentVersion) iter.next()).getOffering();
			if (!(off instanceof IFix))
				name = off.getName();
		}
		if (name == null)
			name = this.fFirst.getName();
		return name != null ? name : this.fId;
	}

	/**
	 * Marks recommended, among the versions in the list, the newest of each kind: the newest offering
	 * or update of each package, and the newest of each fix id. A fix for a version in the list is
	 * recommended only when that version is.
	 */
	public static void updateRecommended(List versions) {
		// The "fix:" and "pkg:" prefixes keep a fix id apart from a package id of the same text.
		Map newest = new HashMap(); // group key -> IContentVersion
		for (Iterator iter = versions.iterator(); iter.hasNext();) {
			IContentVersion ver = (IContentVersion) iter.next();
			String key = groupKey(ver.getOffering());
			IContentVersion best = (IContentVersion) newest.get(key);
			// On a tie the earlier version stays the newest; a null version loses to any non-null
			// one.
			if (best == null || compare(ver, best) > 0)
				newest.put(key, ver);
		}
		for (Iterator iter = versions.iterator(); iter.hasNext();) {
			IContentVersion ver = (IContentVersion) iter.next();
			// The newest is checked by identity, so only one version per group is marked.
			ver.setRecommended(newest.get(groupKey(ver.getOffering())) == ver);
		}
		// This pass needs every flag from the pass above. With offerings 1.0 and 2.0 and a fix for
		// 1.0, the fix is unmarked because 1.0 is not recommended.
		for (Iterator iter = versions.iterator(); iter.hasNext();) {
			IContentVersion ver = (IContentVersion) iter.next();
			if (ver.isRecommended() && ver.getOffering() instanceof IFix) {
				IContentVersion fixed = findFixed((IFix) ver.getOffering(), versions);
				if (fixed != null && !fixed.isRecommended())
					ver.setRecommended(false);
			}
		}
	}

	private static String groupKey(IOfferingOrFix off) {
		if (off instanceof IFix)
			return "fix:" + off.getIdentity().getId(); //$NON-NLS-1$
		return "pkg:" + getPackageId(off); //$NON-NLS-1$
	}

	private static int compare(IContentVersion v1, IContentVersion v2) {
		Version a = v1.getOffering().getVersion();
		Version b = v2.getOffering().getVersion();
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		return a.compareTo(b);
	}

	/**
	 * Returns the version in the list that the fix applies to, or null.
	 */
	private static IContentVersion findFixed(IFix fix, List versions) {
		// A fix that names no target offering id or version is never unmarked.
		if (fix.getOfferingId() == null || fix.getOfferingVersion() == null)
			return null;
		for (Iterator iter = versions.iterator(); iter.hasNext();) {
			IContentVersion ver = (IContentVersion) iter.next();
			IOfferingOrFix off = ver.getOffering();
			// Only non-fixes match, and only on the same id and exactly the same version.
			if (!(off instanceof IFix) && fix.getOfferingId().getId().equals(off.getIdentity().getId())
					&& fix.getOfferingVersion().equals(off.getVersion()))
				return ver;
		}
		return null;
	}

	/**
	 * Equal to an offering or fix of this package, and to an item of the same package in the same
	 * source.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof IOfferingOrFix)
			return this.fId.equals(getPackageId((IOfferingOrFix) obj));
		if (obj instanceof ContentItem) {
			ContentItem other = (ContentItem) obj;
			// Parents are compared with equals; two items that both have no parent are equal.
			return this.fId.equals(other.fId) && (this.fParent == null ? other.fParent == null
					: this.fParent.equals(other.fParent));
		}
		return false;
	}

	public int hashCode() {
		// Uses only the id, so items that are equal by id and parent share a hash.
		return this.fId.hashCode();
	}

}
