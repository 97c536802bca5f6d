/*
 * Defines an installed SDK, and the registry that finds the SDK configured for a project or for
 * the workspace. Callers ask the registry's INSTANCE for an SDK of a kind. From that SDK they can
 * take a fresh permission set, or adapt it to its other facets. Listeners registered on the
 * registry are told, by kind, when the configured SDK changes, so they can ask for it again.
 */
package com.alrarix.tools.bbt.core.sdk;

import com.alrarix.tools.bbt.core.permissions.IPermissionSet;
import com.alrarix.tools.bbt.internal.core.sdk.SDKRegistry;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;

/**
 * An installed SDK. It adapts to the SDK's other facets, such as its devices.
 */
public interface IBlackBerryTabletSDKDescriptor extends IAdaptable {
    /** The SDK's kind. */
    ISDKKind getPlatformKind();

    /** A new working set of the SDK's permissions, none of them included. */
    IPermissionSet getPermissions();

    /** The SDKs that are configured, per project and for the workspace. */
    interface IRegistry {
        /** The registry. */
        IRegistry INSTANCE = new SDKRegistry();

        /**
         * The SDK configured for the project (its own, else the workspace's), or the workspace's for
         * a null project; null if none is configured or readable, or if it is not of a non-null kind.
         */
        IBlackBerryTabletSDKDescriptor getSDK(ISDKKind kind, IProject project);

        /**
         * Listeners added here are called through sdkChanged.
         */
        void addListener(IRegistryListener listener);

        void removeListener(IRegistryListener listener);
    }

    /** Hears of changes to the configured SDKs. */
    interface IRegistryListener {
        /** The SDK configured for the given kind has changed. */
        void sdkChanged(ISDKKind kind);
    }
}
