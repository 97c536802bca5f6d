/*
 * Finds the SDK configured for a project or for the workspace, and caches each folder's parsed
 * descriptor. getSDK looks up the location preference, registers itself as a listener on the
 * scopes it read, and then reads the folder through the cache. preferenceChange turns a location
 * change into sdkChanged calls, one for each distinct kind named by the old or new folder. Cached
 * entries are never removed, so a folder keeps its first successful reading. A folder that failed
 * to read is tried again on each request.
 */
package com.alrarix.tools.bbt.internal.core.sdk;

import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.core.sdk.ISDKKind;
import com.alrarix.tools.bbt.internal.core.CorePreferences;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IEclipsePreferences.IPreferenceChangeListener;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.core.runtime.preferences.InstanceScope;

/**
 * The SDK registry: the SDK of a project is the folder that the core preference
 * {@link CorePreferences#SDK_LOCATION} names, in the project's scope or else in the instance or
 * default scope. Once asked for an SDK, it hears changes to that preference in the instance scope,
 * and in the scope of each project it was asked about.
 */
public class SDKRegistry implements IBlackBerryTabletSDKDescriptor.IRegistry, IPreferenceChangeListener {
    /** The SDKs read so far, by folder. */
    private final Map<String, SDKDescriptor> sdks = new ConcurrentHashMap<>();
    private final ListenerList<IBlackBerryTabletSDKDescriptor.IRegistryListener> listeners = new ListenerList<>();

    @Override
    public IBlackBerryTabletSDKDescriptor getSDK(ISDKKind kind, IProject project) {
        // Registered on every call, before the lookup, so later changes to the workspace value are
        // heard.
        InstanceScope.INSTANCE.getNode(CorePreferences.QUALIFIER).addPreferenceChangeListener(this);
        // Null contexts mean the service's default lookup order only, as for the workspace.
        IScopeContext[] contexts = null;
        if (project != null) {
            // With the project scope passed as context, the service looks there first and then in
            // the instance and default scopes.
            ProjectScope scope = new ProjectScope(project);
            scope.getNode(CorePreferences.QUALIFIER).addPreferenceChangeListener(this);
            contexts = new IScopeContext[] { scope };
        }
        SDKDescriptor result = getSDK(Platform.getPreferencesService().getString(CorePreferences.QUALIFIER,
                CorePreferences.SDK_LOCATION, null, contexts));
        // A null kind accepts any SDK. Otherwise kinds are compared by identity, as ISDKKind
        // requires, and a mismatch gives null rather than another SDK.
        return (result == null || kind == null || result.getPlatformKind() == kind) ? result : null;
    }

    /** The SDK in the folder, or null if the location is null or the folder holds none. */
    public SDKDescriptor getSDK(String location) {
        // computeIfAbsent stores nothing when the function returns null, so a missing or malformed
        // folder is read again on the next call. It applies the function at most once per key, so
        // concurrent requests for one folder read it once.
        return location == null ? null : sdks.computeIfAbsent(location, folder -> {
            try {
                return SDKDescriptor.read(new File(folder));
            } catch (IOException | IllegalArgumentException e) {
                return null;
            }
        });
    }

    @Override
    public void addListener(IBlackBerryTabletSDKDescriptor.IRegistryListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(IBlackBerryTabletSDKDescriptor.IRegistryListener listener) {
        listeners.remove(listener);
    }

    /** Tells the listeners of the kinds of the SDKs the old and new locations name. */
    @Override
    public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
        // Only the SDK location key matters; changes to other keys in the node are ignored.
        if (CorePreferences.SDK_LOCATION.equals(event.getKey())) {
            // A set, so when the old and new folders hold the same kind, listeners hear about that
            // kind once.
            Set<ISDKKind> kinds = new LinkedHashSet<>();
            // Both values go through the cache, so moving to or away from a kind reports it. A
            // removed value arrives as null, and getSDK returns null for it.
            for (Object location : new Object[] { event.getOldValue(), event.getNewValue() }) {
                SDKDescriptor sdk = getSDK((String) location);
                if (sdk != null) {
                    kinds.add(sdk.getPlatformKind());
                }
            }
            for (ISDKKind kind : kinds) {
                for (IBlackBerryTabletSDKDescriptor.IRegistryListener next : listeners) {
                    // SafeRunner handles a listener's exception and goes on, so one failing
                    // listener does not stop the rest.
                    SafeRunner.run(() -> next.sdkChanged(kind));
                }
            }
        }
    }
}
