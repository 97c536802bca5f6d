/*
 * Declares the SDK-dependent configuration operations that the descriptor editor calls. Create and
 * copy operations yield unattached Configurations, which the caller adds to the descriptor. Delete
 * operations only yield permission, and the caller then removes the configuration. Renaming takes
 * a Supplier, so the name is read only at execution. Change notification goes through
 * IConfigurationsChangedListener.
 */
package com.alrarix.tools.bbt.xml.ui.sdk;

import com.google.common.base.Supplier;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.Configuration;
import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.xml.core.commands.IOperationWithResult;

import java.util.Collection;

import org.eclipse.core.commands.operations.IUndoableOperation;

/**
 * SDK-specific handling of the build configurations of a descriptor. Operations may be
 * {@code null} when not available; the caller adds or removes the configurations they return.
 */
public interface IConfigurationsHelper {

    /** Creates a new, unattached configuration with a unique name. */
    IOperationWithResult<Configuration> createConfiguration(AppDescriptor app);

    /** Creates an unattached copy of the app or a configuration, assets included. */
    IOperationWithResult<Configuration> copyConfiguration(Container original);

    /** Renames a configuration to the name supplied at execution time. */
    IOperationWithResult<Boolean> setConfigurationName(Configuration configuration, Supplier<String> newName);

    /** Yields {@code true} when the caller may remove the configuration. */
    IOperationWithResult<Boolean> deleteConfiguration(Configuration configuration);

    /** Edits a configuration interactively. */
    IUndoableOperation editConfiguration(Configuration configuration);

    /** Brings the configurations in line with the SDK's view of them. */
    IUndoableOperation reconcileConfigurations(Collection<Configuration> configurations);

    /**
     * Listeners may be called on any thread, so they must post UI work to the display themselves.
     */
    void addConfigurationsChangedListener(IConfigurationsChangedListener listener);

    void removeConfigurationsChangedListener(IConfigurationsChangedListener listener);

    void dispose();
}
