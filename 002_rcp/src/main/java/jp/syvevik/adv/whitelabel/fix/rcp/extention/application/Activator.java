/*
 * Bundle activator of the UI plugin: start stores this instance in a static field for getDefault
 * and stop clears it, so getDefault is null before start and after stop.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.extention.application;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the client's bundle.
 */
public class Activator extends AbstractUIPlugin {

	/**
	 * imageDescriptorFromPlugin looks up images in the bundle with this id.
	 */
	public static final String PLUGIN_ID = "fix-rcp";

	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * An image of this bundle, e.g. "/icons/csv.png".
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	public IWorkbenchPage getActivePage() {
		// Goes through the active workbench window, which is null when no window is active, for
		// example off the UI thread.
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}
}
