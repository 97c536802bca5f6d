/*
 * Reads an SDK's three property files from its folder into immutable lists and serves them: kind
 * and platform version, target versions, permissions and devices. read is the only way to create
 * one. It fails with an IOException on a missing file or key, and with an IllegalArgumentException
 * on a malformed version, kind or size, so a descriptor is never built half-filled. Each
 * getPermissions call wraps the shared permission list in a new PermissionSet; devices and target
 * versions are returned as the same immutable lists.
 */
package com.alrarix.tools.bbt.internal.core.sdk;

import com.alrarix.tools.bbt.core.device.IDeviceDescriptor;
import com.alrarix.tools.bbt.core.device.IDeviceDescriptorProvider;
import com.alrarix.tools.bbt.core.permissions.IPermission;
import com.alrarix.tools.bbt.core.permissions.IPermissionSet;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.core.sdk.ISDKKind;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.PlatformObject;
import org.osgi.framework.Version;

/**
 * An SDK read from its folder: {@code sdk.properties} (kind, platform version, target versions),
 * {@code permissions.properties} and {@code devices.properties} (each an ordered list of ids, then
 * properties per id).
 */
public final class SDKDescriptor extends PlatformObject implements IBlackBerryTabletSDKDescriptor, IDeviceDescriptorProvider {
    /**
     * Splits comma lists, trimming each item and dropping empty ones, so "a, ,b," gives a and b.
     */
    private static final Splitter LIST = Splitter.on(',').trimResults().omitEmptyStrings();
    /**
     * Splits a size on a lowercase x, trimming but keeping empty parts, so "1024x" gives two parts
     * and then fails to parse.
     */
    private static final Splitter SIZE = Splitter.on('x').trimResults();

    private final SDKKind kind;
    private final Version platformVersion;
    private final List<Version> targetVersions;
    private final List<IPermission> permissions;
    private final List<IDeviceDescriptor> devices;

    private SDKDescriptor(SDKKind kind, Version platformVersion, List<Version> targetVersions, List<IPermission> permissions,
            List<IDeviceDescriptor> devices) {
        this.kind = kind;
        this.platformVersion = platformVersion;
        this.targetVersions = targetVersions;
        this.permissions = permissions;
        this.devices = devices;
    }

    /**
     * Reads the SDK in the folder.
     *
     * @throws IOException if a file or a key is missing
     * @throws IllegalArgumentException if a value is malformed
     */
    static SDKDescriptor read(File folder) throws IOException {
        Properties sdk = load(folder, "sdk.properties"); //$NON-NLS-1$
        ImmutableList.Builder<Version> versions = ImmutableList.builder();
        // The key must exist, but an empty value yields no target versions.
        for (String next : LIST.split(get(sdk, "target.versions"))) { //$NON-NLS-1$
            versions.add(new Version(next));
        }

        Properties props = load(folder, "permissions.properties"); //$NON-NLS-1$
        ImmutableList.Builder<IPermission> permissions = ImmutableList.builder();
        for (String id : LIST.split(get(props, "ids"))) { //$NON-NLS-1$
            // The name is required and the description optional (null when absent). The system
            // flag counts only when its value is "true" in any letter case; any other value, or
            // none, makes a user permission.
            permissions.add(new Permission(id, get(props, id + ".name"), props.getProperty(id + ".description"), //$NON-NLS-1$ //$NON-NLS-2$
                    Boolean.parseBoolean(props.getProperty(id + ".system")) ? IPermission.Kind.SYSTEM : IPermission.Kind.USER)); //$NON-NLS-1$
        }

        // Reuses props, since the permission values have all been read.
        props = load(folder, "devices.properties"); //$NON-NLS-1$
        ImmutableList.Builder<IDeviceDescriptor> devices = ImmutableList.builder();
        for (String id : LIST.split(get(props, "ids"))) { //$NON-NLS-1$
            // Screen and icon are both required. For example, id d1 with d1.screen=1024x600 gives
            // width 1024 and height 600.
            devices.add(new Device(get(props, id + ".name"), size(get(props, id + ".screen")), size(get(props, id + ".icon")))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        // Kind and platform version are checked only here, after the other two files were loaded.
        // valueOf needs the exact constant name, such as TABLET.
        return new SDKDescriptor(SDKKind.valueOf(get(sdk, "kind")), new Version(get(sdk, "platform.version")), //$NON-NLS-1$ //$NON-NLS-2$
                versions.build(), permissions.build(), devices.build());
    }

    private static Properties load(File folder, String name) throws IOException {
        Properties result = new Properties();
        // The stream is closed even when load fails. A missing file raises FileNotFoundException,
        // which is an IOException.
        try (InputStream in = new FileInputStream(new File(folder, name))) {
            result.load(in);
        }
        return result;
    }

    /**
     * Turns a missing key into an IOException that names it, so read reports missing keys the same
     * way as missing files.
     */
    private static String get(Properties props, String key) throws IOException {
        String result = props.getProperty(key);
        if (result == null) {
            throw new IOException("Missing key: " + key); //$NON-NLS-1$
        }
        return result;
    }

    /** "WxH" as {W, H}. */
    private static int[] size(String value) {
        List<String> parts = SIZE.splitToList(value);
        // Exactly one x is required. "1x2x3" gives three parts and is rejected, and so does "1X2",
        // which gives one.
        if (parts.size() != 2) {
            throw new IllegalArgumentException(value);
        }
        // parseInt throws NumberFormatException, an IllegalArgumentException, on empty or
        // non-numeric parts.
        return new int[] { Integer.parseInt(parts.get(0)), Integer.parseInt(parts.get(1)) };
    }

    @Override
    public ISDKKind getPlatformKind() {
        return kind;
    }

    @Override
    public IPermissionSet getPermissions() {
        // A new set on each call, so inclusions made by one caller never reach another.
        return new PermissionSet(permissions);
    }

    @Override
    public List<IDeviceDescriptor> getDevices() {
        // Returned as is; the list was built immutable by read.
        return devices;
    }

    /** The platform version that applications build against. */
    public Version getPlatformVersion() {
        return platformVersion;
    }

    /** The platform versions an application may require. */
    public List<Version> getTargetVersions() {
        return targetVersions;
    }

    private static final class Permission implements IPermission {
        private final String id;
        private final String name;
        private final String description;
        private final Kind kind;

        Permission(String id, String name, String description, Kind kind) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.kind = kind;
        }

        @Override
        public String getID() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public Kind kind() {
            return kind;
        }
    }

    private static final class Device implements IDeviceDescriptor {
        private final String name;
        /**
         * Two-element arrays {width, height} from size, set once in the constructor.
         */
        private final int[] screen;
        private final int[] icon;

        Device(String name, int[] screen, int[] icon) {
            this.name = name;
            this.screen = screen;
            this.icon = icon;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getWidth() {
            return screen[0];
        }

        @Override
        public int getHeight() {
            return screen[1];
        }

        @Override
        public int getIconWidth() {
            return icon[0];
        }

        @Override
        public int getIconHeight() {
            return icon[1];
        }
    }
}
