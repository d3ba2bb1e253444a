/*
 * Keeps one shared JFace image registry of this plug-in's icons and picks an icon for a ROS model
 * object. The constructor needs the running workbench, whose display owns the images, and
 * registers descriptors only. The registry creates each Image on the first getImage for its key,
 * and dispose frees every image created so far.
 */
package com.ibm.cic.author.ros.ui;

import com.ibm.cic.ros.ui.model.IContentItem;
import com.ibm.cic.ros.ui.model.IContentSource;
import com.ibm.cic.ros.ui.model.IContentVersion;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

public class PUImages {
	/**
	 * Set by getInstance on first use. The constructor is public as well, so other instances with
	 * their own registries can exist.
	 */
	private static PUImages sInst = null;
	
	private ImageRegistry fRegistry;
	
	private static final String ICONS = "/icons"; //$NON-NLS-1$
	private static final String OBJ16 = ICONS + "/obj16"; //$NON-NLS-1$
	private static final String OBJ32 = ICONS + "/ob_32"; //$NON-NLS-1$
	
	public static String OBJ_REPOSITORY = "obj.repository"; //$NON-NLS-1$ 
	public static final String OBJ_PACKAGE = "obj.package"; //$NON-NLS-1$ 
	public static final String OBJ_RECOMMEND = "obj.recommend"; //$NON-NLS-1$ 
	public static final String OBJ_UPDATE = "obj.update"; //$NON-NLS-1$ 
	public static final String OBJ_FAIL = "obj.fail"; //$NON-NLS-1$ 
	public static final String OBJ_SUCCEED = "obj.succeed"; //$NON-NLS-1$ 
	public static final String OBJ_PKG_VER = "obj.pkg.ver"; //$NON-NLS-1$ 
	public static final String OBJ_FIX = "obj.fix"; //$NON-NLS-1$ 
	public static final String OBJ_LICENSE = "obj.lic"; //$NON-NLS-1$
	public static final String OBJ_FAIL16 = "obj.fail16"; //$NON-NLS-1$
	public static final String OBJ_OK16 = "obj.ok.16"; //$NON-NLS-1$
	
	// Get the one and only
	public static PUImages getInstance() {
		if ( sInst == null ) {
			sInst= new PUImages(  );
		}
		return sInst;
	}
	
   	/*
   	*  Create an instance 
   	* 
   	*/
   	public PUImages() {
   		// Tying the registry to the workbench display means images are made on that display and
   		// live until dispose is called.
   		fRegistry = new ImageRegistry( PlatformUI.getWorkbench().getDisplay() );
   		provision();
  	}
	
   	private void provision() {
		declareRegistryImage(OBJ_REPOSITORY, OBJ16 + "/repository_obj.gif"); //$NON-NLS-1$
		declareRegistryImage(OBJ_PACKAGE, OBJ16 + "/package_obj.gif"); //$NON-NLS-1$
		declareRegistryImage(OBJ_RECOMMEND, OBJ16 + "/recommended.gif"); //$NON-NLS-1$
		declareRegistryImage(OBJ_UPDATE, OBJ16 + "/update_obj.gif"); //$NON-NLS-1$
		declareRegistryImage(OBJ_FAIL, OBJ32 + "/fail.gif"); //$NON-NLS-1$
		declareRegistryImage(OBJ_SUCCEED, OBJ32 + "/success.gif"); //$NON-NLS-1$
		declareRegistryImage(OBJ_PKG_VER, OBJ16 + "/pkgversion_obj.gif"); //$NON-NLS-1$
		declareRegistryImage(OBJ_FIX, OBJ16 + "/fix_obj.gif"); //$NON-NLS-1$
		declareRegistryImage(OBJ_LICENSE, OBJ16 + "/access_restriction_attrib.gif"); //$NON-NLS-1$
		declareRegistryImage( OBJ_FAIL16 , OBJ16 + "/error.gif"); //$NON-NLS-1$
		declareRegistryImage( OBJ_OK16, OBJ16 + "/success.gif"); //$NON-NLS-1$
	}

	public void dispose() {
		fRegistry.dispose();
	}
	
	public Image getImage( String key ) {
		return fRegistry.get( key );
	}

	public ImageDescriptor getImageDescriptor( String key ) {
		return fRegistry.getDescriptor( key );
	}
	  
   	private void declareRegistryImage( String key, String path ) {
	    // Defaults to the placeholder image so the key is still registered when the bundle can't
	    // be resolved. If the bundle is found but the file isn't, find returns null, and
	    // createFromURL(null) also yields the missing-image descriptor.
	    ImageDescriptor desc = ImageDescriptor.getMissingImageDescriptor();
	    Bundle bundle = Platform.getBundle( ROSAuthorUI.getBundleSymbolicName() );
	    URL url = null;
	    if ( bundle != null ) {
		   // The path is relative to the bundle root, so OBJ16 + "/fix_obj.gif" becomes
		   // /icons/obj16/fix_obj.gif.
		   url = FileLocator.find( bundle, new Path( path ), null );
		   desc = ImageDescriptor.createFromURL( url );
	    }
	    // ImageRegistry.put rejects a key that is already registered, so each key may be declared
	    // only once per registry.
	    fRegistry.put( key, desc );
	}

   	/**
   	 * Returns an image for the specified ROS model element
   	 * @param modelItem the ROS model element, either an instance of IContentSource or IContentItem or IContentVersion
   	 * @return the image or null for other types of objects
   	 */
   	public Image getModelItemImage(Object modelItem) {
   		// The checks run in this order, so an object matching several interfaces gets the first
   		// match. Images come from the shared instance even when this method is called on another
   		// instance.
   		if (modelItem instanceof IContentSource) {
   			return getInstance().getImage(OBJ_REPOSITORY);
   		}
   		if (modelItem instanceof IContentItem) {
   			return getInstance().getImage(OBJ_PACKAGE);
   		}
   		if (modelItem instanceof IContentVersion) {
   			IContentVersion ver = (IContentVersion) modelItem;

			// For versions, update wins over fix and fix over license. Any other version shows as
			// a plain package version.
			if ( ver.isUpdate() )
   				return getInstance().getImage(OBJ_UPDATE);
   			if ( ver.isFix() )
   				return getInstance().getImage(OBJ_FIX);
   			if ( ver.isLicense() )
   				return getInstance().getImage(OBJ_LICENSE);
   			return getInstance().getImage(OBJ_PKG_VER);
   		}
   		return null;
   	}
}
