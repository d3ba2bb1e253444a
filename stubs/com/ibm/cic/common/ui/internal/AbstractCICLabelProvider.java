/* Replacement of the outside library's class, written for this project from its callers: a label provider and image cache whose images may carry corner overlays. */
package com.ibm.cic.common.ui.internal;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Widget;

/**
 * Images are created once per (descriptor, flags) and disposed with the provider. Clients
 * connect; the provider disposes itself when the last one disconnects (a connected Widget
 * disconnects when it is disposed).
 */
public abstract class AbstractCICLabelProvider extends LabelProvider implements ITableLabelProvider {
	private final Map<List<Object>, Image> fImages = new HashMap<List<Object>, Image>();
	private final Set<Object> fClients = new HashSet<Object>();

	protected abstract ImageDescriptor[] getUpperLeftOverlays(int flags);

	protected abstract ImageDescriptor[] getUpperRightOverlays(int flags);

	protected abstract ImageDescriptor[] getLowerLeftOverlays(int flags);

	protected abstract ImageDescriptor[] getLowerRightOverlays(int flags);

	protected abstract void logException(Throwable t);

	public void connect(final Object client) {
		if (fClients.add(client) && client instanceof Widget) {
			((Widget) client).addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					disconnect(client);
				}
			});
		}
	}

	public void disconnect(Object client) {
		if (fClients.remove(client) && fClients.isEmpty()) {
			dispose();
		}
	}

	public Image getImage(ImageDescriptor descriptor) {
		return getImage(descriptor, 0);
	}

	/** The descriptor's image with the overlays the four hooks give for these flags; cached. */
	public Image getImage(ImageDescriptor descriptor, int flags) {
		if (descriptor == null) {
			return null;
		}
		List<Object> key = Arrays.asList(new Object[] { descriptor, Integer.valueOf(flags) });
		Image image = fImages.get(key);
		if (image != null && !image.isDisposed()) {
			return image;
		}
		try {
			ImageDescriptor[] overlays = new ImageDescriptor[5];
			overlays[IDecoration.TOP_LEFT] = first(getUpperLeftOverlays(flags));
			overlays[IDecoration.TOP_RIGHT] = first(getUpperRightOverlays(flags));
			overlays[IDecoration.BOTTOM_LEFT] = first(getLowerLeftOverlays(flags));
			overlays[IDecoration.BOTTOM_RIGHT] = first(getLowerRightOverlays(flags));
			List<Object> baseKey = Arrays.asList(new Object[] { descriptor, null });
			Image base = fImages.get(baseKey);
			if (base == null || base.isDisposed()) {
				base = descriptor.createImage();
				fImages.put(baseKey, base);
			}
			if (overlays[0] == null && overlays[1] == null && overlays[2] == null && overlays[3] == null) {
				image = base;
			} else {
				image = new DecorationOverlayIcon(base, overlays).createImage();
				fImages.put(key, image);
			}
		} catch (RuntimeException e) {
			logException(e);
		}
		return image;
	}

	private static ImageDescriptor first(ImageDescriptor[] descs) {
		if (descs != null) {
			for (ImageDescriptor d : descs) {
				if (d != null) {
					return d;
				}
			}
		}
		return null;
	}

	/** An ImageDescriptor element gives its cached image; anything else has none. */
	public Image getImage(Object element) {
		return element instanceof ImageDescriptor ? getImage((ImageDescriptor) element) : null;
	}

	public Image getColumnImage(Object element, int columnIndex) {
		return columnIndex == 0 ? getImage(element) : null;
	}

	public String getColumnText(Object element, int columnIndex) {
		return columnIndex == 0 ? getText(element) : ""; //$NON-NLS-1$
	}

	public void dispose() {
		for (Image image : fImages.values()) {
			if (image != null && !image.isDisposed()) {
				image.dispose();
			}
		}
		fImages.clear();
		super.dispose();
	}
}
