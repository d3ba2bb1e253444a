/* Replacement of the outside library's class, written for this project from its callers: a quick-start view laying out entries (image, link running an action, description) over a background. */
package com.ibm.cic.common.ui.internal.views;

import com.ibm.cic.common.ui.internal.AbstractCICLabelProvider;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.part.ViewPart;

public abstract class AbstractQSView extends ViewPart {
	private Composite fRoot;
	private Control fFirstLink;

	/** Adds the entries (createImageAndText) to the two-column parent. */
	protected abstract void createImagesAndText(Composite parent);

	/** Creates and caches the images; disconnected when the view is disposed. */
	protected abstract AbstractCICLabelProvider getImageCache();

	protected abstract void logException(Exception e);

	/** Tiled behind the entries; may be null. */
	protected abstract ImageDescriptor getBackgroundImageDescriptor();

	/** Drawn in the lower right corner; may be null. */
	protected abstract ImageDescriptor getBackgroundLowerRightImageDescriptor();

	public void createPartControl(Composite parent) {
		fRoot = new Composite(parent, SWT.NONE);
		fRoot.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		fRoot.setBackgroundMode(SWT.INHERIT_FORCE);
		Image bg = getImageCache().getImage(getBackgroundImageDescriptor());
		if (bg != null) {
			fRoot.setBackgroundImage(bg);
		}
		final Image lowerRight = getImageCache().getImage(getBackgroundLowerRightImageDescriptor());
		if (lowerRight != null && lowerRight != bg) {
			fRoot.addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent e) {
					Rectangle area = fRoot.getClientArea();
					Rectangle img = lowerRight.getBounds();
					e.gc.drawImage(lowerRight, area.width - img.width, area.height - img.height);
				}
			});
		}
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 40;
		layout.marginHeight = 40;
		layout.horizontalSpacing = 15;
		layout.verticalSpacing = 25;
		fRoot.setLayout(layout);
		try {
			createImagesAndText(fRoot);
		} catch (RuntimeException e) {
			logException(e);
		}
	}

	/** One entry: the image (hover image under the mouse), a link running the action, the description. */
	protected void createImageAndText(Composite parent, ImageDescriptor image, ImageDescriptor hoverImage, String label,
			final IAction action, String description) {
		final Image normal = getImageCache().getImage(image);
		final Image hot = hoverImage != null ? getImageCache().getImage(hoverImage) : normal;
		final Label icon = new Label(parent, SWT.NONE);
		icon.setImage(normal);
		icon.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));
		icon.setCursor(parent.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
		icon.setToolTipText(action.getToolTipText());

		Composite text = new Composite(parent, SWT.NONE);
		text.setLayout(new GridLayout(1, false));
		text.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		Hyperlink link = new Hyperlink(text, SWT.NONE);
		link.setText(label == null ? "" : label); //$NON-NLS-1$
		link.setUnderlined(true);
		link.setFont(JFaceResources.getHeaderFont());
		link.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE));
		link.setToolTipText(action.getToolTipText());
		Label desc = new Label(text, SWT.WRAP);
		desc.setText(description == null ? "" : description); //$NON-NLS-1$
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		gd.widthHint = 400;
		desc.setLayoutData(gd);
		if (fFirstLink == null) {
			fFirstLink = link;
		}

		link.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkEntered(HyperlinkEvent e) {
				icon.setImage(hot);
			}

			public void linkExited(HyperlinkEvent e) {
				icon.setImage(normal);
			}

			public void linkActivated(HyperlinkEvent e) {
				runAction(action);
			}
		});
		icon.addMouseTrackListener(new MouseTrackAdapter() {
			public void mouseEnter(MouseEvent e) {
				icon.setImage(hot);
			}

			public void mouseExit(MouseEvent e) {
				icon.setImage(normal);
			}
		});
		icon.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				runAction(action);
			}
		});
	}

	private void runAction(IAction action) {
		try {
			action.run();
		} catch (RuntimeException e) {
			logException(e);
		}
	}

	public void setFocus() {
		if (fFirstLink != null && !fFirstLink.isDisposed()) {
			fFirstLink.setFocus();
		} else if (fRoot != null && !fRoot.isDisposed()) {
			fRoot.setFocus();
		}
	}

	public void dispose() {
		AbstractCICLabelProvider cache = getImageCache();
		super.dispose();
		if (cache != null) {
			cache.disconnect(this);
		}
	}
}
