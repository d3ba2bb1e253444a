/*
 * Image descriptors for the plug-in, each built while the class initializes, from a file under the
 * bundle's icons folders. Each path starts with "$nl$/" so FileLocator.find can pick a
 * locale-specific variant, and find returns null when no file matches. The GET_PACKAGES and
 * DEL_PACKAGE descriptors reuse the create-offering background and view icon instead of loading
 * new files. The static fields call ROSAuthorUI.getDefault(), so the class has to be loaded after
 * the plug-in is active.
 */
package com.ibm.cic.author.ros.ui;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;

public class ROSAuthorUIImages {
	private static final String ICONS_PATH = "icons/"; //$NON-NLS-1$
	private static final String PATH_MISC = ICONS_PATH + "misc/"; //$NON-NLS-1$
	private static final String PATH_WIZBAN = ICONS_PATH + "wizban/"; //$NON-NLS-1$
	private static final String PATH_VIEW = ICONS_PATH + "view16/"; //$NON-NLS-1$
	
	
    public static final ImageDescriptor QUICK_START_BG					= create(PATH_MISC, "IPUlp_bg.gif");
    public static final ImageDescriptor QUICK_START_COPY				= create(PATH_MISC, "copy.png");
    public static final ImageDescriptor QUICK_START_COPY_HOVER			= create(PATH_MISC, "copy_hov.png");
    public static final ImageDescriptor QUICK_START_DELETE				= create(PATH_MISC, "delete.png");
    public static final ImageDescriptor QUICK_START_DELETE_HOVER		= create(PATH_MISC, "delete_hov.png");
    
    public static final ImageDescriptor CREATE_OFF_WIZBAN				= create(PATH_WIZBAN, "modify_wiz.png");
    public static final ImageDescriptor CREATE_OFF_WIZ_BG				= create(PATH_WIZBAN, "wizard_banner.gif");
    public static final ImageDescriptor CREATE_OFF_VIEW					= create(PATH_VIEW, "aut_qkstart.gif");
    
    public static final ImageDescriptor GET_PACKAGES_WIZBAN				= create(PATH_WIZBAN, "copypkgs_wiz.png");
    /**
     * An alias for the same descriptor object, not a second load.
     */
    public static final ImageDescriptor GET_PACKAGES_WIZ_BG				= CREATE_OFF_WIZ_BG;
    public static final ImageDescriptor GET_PACKAGES_VIEW				= CREATE_OFF_VIEW;
    
    public static final ImageDescriptor DEL_PACKAGE_WIZBAN				= create(PATH_WIZBAN, "delpkg_wiz.png");
    public static final ImageDescriptor DEL_PACKAGE_WIZ_BG				= CREATE_OFF_WIZ_BG;
    public static final ImageDescriptor DEL_PACKAGE_VIEW				= CREATE_OFF_VIEW;
    
    
    private static ImageDescriptor create(String prefix, String name) {
        return ImageDescriptor.createFromURL(makeImageURL(prefix, name));
    }

    private static URL makeImageURL(String prefix, String name) {
    	// For example, create(PATH_MISC, "copy.png") looks up "$nl$/icons/misc/copy.png" in the
    	// plug-in bundle.
    	String path = new StringBuffer("$nl$/").append(prefix).append(name).toString(); //$NON-NLS-1$
        return FileLocator.find(ROSAuthorUI.getDefault().getBundle(), new Path(path), null);
    }
}
