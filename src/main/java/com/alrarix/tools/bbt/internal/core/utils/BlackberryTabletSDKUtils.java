/*
 * Answers an application's questions from the SDK the registry finds for a kind, returning empty
 * or null when no SDK of that kind is configured. Every call asks the registry again, so the
 * answers follow the current preferences. A null kind always means no SDK.
 */
package com.alrarix.tools.bbt.internal.core.utils;

import com.alrarix.tools.bbt.core.permissions.IPermission;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.core.sdk.ISDKKind;
import com.alrarix.tools.bbt.internal.core.sdk.SDKDescriptor;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.osgi.framework.Version;

/**
 * What the configured SDKs offer to applications.
 */
public final class BlackberryTabletSDKUtils {
    private BlackberryTabletSDKUtils() {
    }

    /** The platform versions an application may require, from the workspace's SDK of the kind; never null. */
    public static List<Version> getAvailableTargetPlatformVersions(ISDKKind kind) {
        // A null project asks for the workspace's SDK and ignores any project setting.
        SDKDescriptor sdk = getSDK(kind, null);
        return sdk == null ? Collections.<Version>emptyList() : sdk.getTargetVersions();
    }

    /** The platform version the file's project builds against, or null if it has no SDK of the kind. */
    public static String getTargetPlatformVersion(ISDKKind kind, IFile file) {
        SDKDescriptor sdk = getSDK(kind, file.getProject());
        // Version.toString gives major.minor.micro plus any qualifier, such as 2.1.0.
        return sdk == null ? null : sdk.getPlatformVersion().toString();
    }

    /** The ids of the permissions of the file's project's SDK, or null if it has no SDK of the kind. */
    public static Set<String> getSDKPermissions(ISDKKind kind, IFile file) {
        SDKDescriptor sdk = getSDK(kind, file.getProject());
        if (sdk == null) {
            return null;
        }
        ImmutableSet.Builder<String> result = ImmutableSet.builder();
        // Takes a fresh permission set and reads only its full list, so nothing is ever included.
        for (IPermission next : sdk.getPermissions().getAllPermissions()) {
            result.add(next.getID());
        }
        return result.build();
    }

    private static SDKDescriptor getSDK(ISDKKind kind, IProject project) {
        // The cast holds because the registry INSTANCE is an SDKRegistry, which returns
        // SDKDescriptor objects. A null kind is checked here because the registry would accept any
        // kind for it.
        return kind == null ? null : (SDKDescriptor) IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE.getSDK(kind, project);
    }
}
