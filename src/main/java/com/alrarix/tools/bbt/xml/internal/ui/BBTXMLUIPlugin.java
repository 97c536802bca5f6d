package com.alrarix.tools.bbt.xml.internal.ui;

import com.alrarix.tools.bbt.core.permissions.IPermission;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The BBTXML UI plug-in.
 */
public class BBTXMLUIPlugin extends AbstractUIPlugin {
    /** The plugin identifier. */
    public static final String PLUGIN_ID = "com.alrarix.tools.bbt.xml.ui"; //$NON-NLS-1$
    /** BAR file icon. */
    public static final String ICON_BAR_FILE = "bar_file"; //$NON-NLS-1$
    /** BAR file container icon. */
    public static final String ICON_BAR_FILES_CONTAINER = "bar_container"; //$NON-NLS-1$
    /** Configuration icon. */
    public static final String ICON_CONFIGURATION = "configuration"; //$NON-NLS-1$
    /** Check mark icon. */
    public static final String ICON_CHECKMARK = "checkmark"; //$NON-NLS-1$
    /**
     * Set in start and cleared in stop, so it is null whenever the bundle is not active.
     * getDefault, createStatus(int, String, Throwable) and log all need an active plug-in.
     */
    private static BBTXMLUIPlugin plugin;

    /** {@inheritDoc} */
    @Override
    public void start(BundleContext context) throws Exception {
        // The superclass is started before the instance is published, so getDefault never hands
        // out a half-started plug-in.
        super.start(context);
        BBTXMLUIPlugin.plugin = this;
    }

    /** {@inheritDoc} */
    @Override
    public void stop(BundleContext context) throws Exception {
        // Cleared before the superclass stops, so no caller reaches a plug-in that is shutting
        // down.
        BBTXMLUIPlugin.plugin = null;
        super.stop(context);
    }

    /** Get the singleton plug-in instance. */
    public static BBTXMLUIPlugin getDefault() {
        return plugin;
    }

    /** {@inheritDoc} */
    @Override
    protected void initializeImageRegistry(ImageRegistry registry) {
        super.initializeImageRegistry(registry);

        // The "$nl$" path segment makes the platform look for a locale-specific copy of each icon
        // before the default one.
        registry.put(ICON_BAR_FILE, imageDescriptorFromPlugin(PLUGIN_ID, "$nl$/icons/full/obj16/BAR.gif")); //$NON-NLS-1$
        registry.put(ICON_BAR_FILES_CONTAINER, imageDescriptorFromPlugin(PLUGIN_ID, "$nl$/icons/full/obj16/BAR_container.gif")); //$NON-NLS-1$
        registry.put(ICON_CONFIGURATION, imageDescriptorFromPlugin(PLUGIN_ID, "$nl$/icons/full/obj16/configuration.gif")); //$NON-NLS-1$
        registry.put(ICON_CHECKMARK, imageDescriptorFromPlugin(PLUGIN_ID, "$nl$/icons/full/obj16/checkmark.gif")); //$NON-NLS-1$
    }

    /** Get the descriptor for the no-image image. */
    public static ImageDescriptor getNoImageImageDescriptor() {
        return imageDescriptorFromPlugin(PLUGIN_ID, "$nl$/icons/full/other/no_image.png");
    }

    /** Get the image descriptor for the image that represents a given permission. */
    public static ImageDescriptor getPermissionImageDescriptor(IPermission permission) {
        // The icon comes from another bundle and is keyed by the permission ID. For example, ID
        // "foo" maps to "$nl$/icons/full/obj16/foo.png". A null permission throws.
        return imageDescriptorFromPlugin("com.alrarix.tools.ide.bbt.ui", "$nl$/icons/full/obj16/" + permission.getID() + ".png"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** Create a status object for this plug-in. */
    public static IStatus createStatus(String message) {
        return createStatus(IStatus.ERROR, message, null);
    }

    /** Create a status object for this plug-in. */
    public static IStatus createStatus(int severity, String message) {
        return createStatus(severity, message, null);
    }

    /** Create a status object for this plug-in. */
    public static IStatus createStatus(String message, Throwable e) {
        return createStatus(IStatus.ERROR, message, e);
    }

    /** Create a status object for this plug-in. */
    public static IStatus createStatus(int severity, String message, Throwable e) {
        // The plug-in ID is taken from the running bundle, not from PLUGIN_ID, so this overload
        // and the three that delegate to it need getDefault to be non-null.
        return new Status(severity, BBTXMLUIPlugin.getDefault().getBundle().getSymbolicName(), message, e);
    }

    /** Create an error status object for this plug-in. */
    public static IStatus createError(String message, Object... arguments) {
        // The message is an NLS template: {0}, {1}, ... are replaced by the arguments in order.
        // Unlike createStatus, this uses the constant ID and works without an active plug-in.
        return new Status(IStatus.ERROR, PLUGIN_ID, 0, NLS.bind(message, arguments), null);
    }

    public static void log(IStatus status) {
        getDefault().getLog().log(status);
    }

    public static void error(String message) {
        log(new Status(Status.ERROR, PLUGIN_ID, 0, message, null));
    }

    public static void error(Exception e) {
        // The status message is the exception's own message, which may be null.
        log(new Status(Status.ERROR, PLUGIN_ID, 0, e.getMessage(), e));
    }

    public static void error(String message, Throwable t) {
        log(new Status(Status.ERROR, PLUGIN_ID, 0, message, t));
    }
}
