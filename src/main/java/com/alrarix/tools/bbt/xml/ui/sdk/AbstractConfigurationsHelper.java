package com.alrarix.tools.bbt.xml.ui.sdk;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.Configuration;
import com.alrarix.tools.bbt.appdescriptor.Container;

import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.osgi.util.NLS;

/**
 * Base class for default implementations of XML configurations helpers.
 * <p>
 * <b>IMPORTANT NOTE:</b> the work of firing events to registered
 * {@link IConfigurationsChangedListener}s is a separate step. Any implementation of
 * {@link IConfigurationsHelper} will have to take this into account and not assume that the listers
 * are called for it.
 * </p>
 *
 * @see IConfigurationsHelper
 */
public abstract class AbstractConfigurationsHelper
        implements IConfigurationsHelper {

    public static final String OP_LABEL__NEW_CFG = Messages.BasicConfigurationsHelper_opNewCfg;
    public static final String OP_LABEL__DUP_CFG = Messages.BasicConfigurationsHelper_opDupCfg;
    public static final String OP_LABEL__EDIT_CFG = Messages.BasicConfigurationsHelper_opEditCfg;
    public static final String OP_LABEL__RENAME_CFG = Messages.BasicConfigurationsHelper_opRenameCfg;
    public static final String OP_LABEL__DEL_CFG = Messages.BasicConfigurationsHelper_opDelCfg;
    public static final String OP_LABEL__RECONCILE_CFGS = Messages.BasicConfigurationsHelper_opReconcileCfgs;

    /**
     * Copy-on-write lets listeners add or remove themselves while an event is fired; each firing
     * iterates a snapshot, so there is no ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<IConfigurationsChangedListener> configsChangedListeners;

    public AbstractConfigurationsHelper() {
        super();

        configsChangedListeners = new CopyOnWriteArrayList<IConfigurationsChangedListener>();
    }

    /**
     * Get the app descriptor that is parent of the given container.
     *
     * @param container
     *            the container to get the parent of (must not be <code>null</code>)
     * @return the parent app descriptor; never <code>null</code>
     */
    protected AppDescriptor getApp(Container container) {
        // Anything that is not an AppDescriptor is cast to Configuration, so any other Container
        // type throws ClassCastException.
        return (container instanceof AppDescriptor) ? (AppDescriptor) container
                : ((Configuration) container).getApp();
    }

    /**
     * Retrieves a unique new name for a container, based on the containers sibling names.
     *
     * @param app
     *            the app the container will belong to
     * @return the unduplicated name
     */
    protected String uniqueNewName(AppDescriptor app) {
        String result = null;
        // Tries 1, 2, 3, ... until no configuration has the formatted name; with the names for 1
        // and 2 taken, the result uses 3. The loop ends because the configuration list is finite.
        int i = 1;
        while (result == null) {
            result = NLS.bind(Messages.BasicConfigurationsHelper_newConfigName, i);
            for (Configuration next : app.getConfigurations()) {
                // Exact, case-sensitive comparison; a configuration with a null name never
                // matches.
                if (result.equals(next.getName())) {
                    // nope, retry
                    result = null;
                    break;
                }
            }
            i++;
        }
        return result;
    }

    /**
     * Retrieves a unique new name for a configuration duplicate, based on the original.
     *
     * @param app
     *            the app the duplicate will belong to
     * @param orig
     *            the name of the original
     * @return the unduplicated name
     */
    protected String uniqueCopyName(AppDescriptor app, String orig) {
        // The first candidate has no number; numbered candidates start at 2, so existing copies
        // give names for 2, then 3, and so on.
        String result = NLS.bind(Messages.BasicConfigurationsHelper_copyConfigName, orig);

        int i = 2;
        while (app.getConfigurationByName(result) != null) {
            result = NLS.bind(Messages.BasicConfigurationsHelper_copyConfigNameExtra, orig, i);
            i++;
        }
        return result;
    }

    /**
     * Retrieves a unique new name for copying an existing container, based on the original.
     *
     * @param original
     *            the container to copy
     * @return the unduplicated name
     */
    protected String uniqueCopyName(Container original) {
        String result;

        if (original instanceof Configuration) {
            Configuration config = (Configuration) original;
            result = uniqueCopyName(config.getApp(), config.getName());
        } else {
            // Copying the app itself yields a new-configuration name, not a copy name.
            result = uniqueNewName((AppDescriptor) original);
        }

        return result;
    }

    /**
     * Creates a configuration.
     *
     * @param name
     *            the name of the configuration
     * @return the configuration
     */
    protected Configuration createConfiguration(String name) {
        Configuration result = AppDescriptorFactory.eINSTANCE.createConfiguration();
        result.setName(name);
        return result;
    }

    /**
     * Creates a configuration as a copy of the given container, named with a unique copy name.
     *
     * @param id
     *            the ID of the configuration (not used by the base class implementation)
     * @param name
     *            the name of the configuration (not used by the base class implementation)
     * @param toCopy
     *            the container to copy
     * @return the configuration
     */
    protected Configuration createConfiguration(String id, String name, Container toCopy) {
        // id and name are ignored here. The assets are deep-copied because adding the originals to
        // another EMF containment list would move them out of toCopy.
        Configuration result = createConfiguration(uniqueCopyName(toCopy));
        result.getAssets().addAll(EcoreUtil.copyAll(toCopy.getAssets()));
        return result;
    }

    /**
     * {@inheritDoc}
     * <p>
     * The base class implementation does nothing and returns <code>null</code>.
     * </p>
     */
    @Override
    public IUndoableOperation editConfiguration(Configuration configuration) {
        return null;
    }

    /**
     * Helper to fire the changed event to all listeners.
     */
    protected void fireConfigurationsChanged() {
        // One event object is shared by all listeners.
        ConfigurationsChangedEvent event = new ConfigurationsChangedEvent(this);
        for (IConfigurationsChangedListener next : configsChangedListeners) {
            next.projectConfigurationsChanged(event);
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * The base class implementation does nothing.
     * </p>
     */
    @Override
    public void dispose() {
        // nothing to do
    }

    @Override
    public void addConfigurationsChangedListener(IConfigurationsChangedListener listener) {
        // addIfAbsent means a listener registered twice is still called only once per firing.
        configsChangedListeners.addIfAbsent(listener);
    }

    @Override
    public void removeConfigurationsChangedListener(IConfigurationsChangedListener listener) {
        configsChangedListeners.remove(listener);
    }

}
