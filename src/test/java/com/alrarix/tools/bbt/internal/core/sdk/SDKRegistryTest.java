/*
 * Checks that SDKRegistry reads an SDK folder into an SDKDescriptor with its platform kind,
 * versions, devices and permissions, and turns SDK location preference changes into listener
 * calls. Each test builds its own registry over the STUB folder. The registry is driven by
 * hand-made PreferenceChangeEvent objects, so no preference service is needed.
 */
package com.alrarix.tools.bbt.internal.core.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.bbt.core.device.IDeviceDescriptor;
import com.alrarix.tools.bbt.core.permissions.IPermission;
import com.alrarix.tools.bbt.core.permissions.IPermissionSet;
import com.alrarix.tools.bbt.core.sdk.ISDKKind;
import com.alrarix.tools.bbt.internal.core.CorePreferences;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.preferences.IEclipsePreferences.PreferenceChangeEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Version;
import org.osgi.service.prefs.Preferences;

class SDKRegistryTest {
    /**
     * Resolved against the working directory, so the tests must run from the folder that holds
     * stubs/sdk.
     */
    private static final String STUB = new File("stubs/sdk").getAbsolutePath();
    /** A preference node for the events (outside OSGi there is no preference service). */
    private static final Preferences NODE = (Preferences) Proxy.newProxyInstance(Preferences.class.getClassLoader(),
            new Class<?>[] { Preferences.class }, (proxy, method, args) -> null);

    @Test
    void readsTheSDKInAFolder(@TempDir File notAnSDK) {
        SDKRegistry registry = new SDKRegistry();
        // getSDK takes a folder path and returns the descriptor read from the files in it.
        SDKDescriptor sdk = registry.getSDK(STUB);

        assertSame(SDKKind.TABLET, sdk.getPlatformKind());
        assertEquals(new Version("2.1.0.1032"), sdk.getPlatformVersion());
        // Target versions come back in ascending order, and the last one equals the platform
        // version.
        assertEquals(List.of(new Version("1.0.7.2942"), new Version("2.0.0.7971"), new Version("2.1.0.1032")),
                sdk.getTargetVersions());

        // Each device is flattened to "name WxH iconWxicon" so one list comparison checks every
        // field and the order in which the SDK lists the devices.
        List<String> devices = new ArrayList<>();
        for (IDeviceDescriptor next : sdk.getDevices()) {
            devices.add(next.getName() + " " + next.getWidth() + "x" + next.getHeight() + " " + next.getIconWidth() + "x"
                    + next.getIconHeight());
        }
        assertEquals(List.of("7-inch Tablet 1024x600 86x86", "Touch Phone 768x1280 110x110", "Keyboard Phone 720x720 110x110"),
                devices);

        // An empty temporary folder has no SDK files, so getSDK gives null rather than throwing.
        assertNull(registry.getSDK(notAnSDK.getPath()));
        // The cast makes the call use the String parameter, so this checks that a null path gives
        // null.
        assertNull(registry.getSDK((String) null));
    }

    @Test
    void givesAFreshPermissionSetPerCall() {
        SDKDescriptor sdk = new SDKRegistry().getSDK(STUB);
        IPermissionSet permissions = sdk.getPermissions();

        List<String> ids = new ArrayList<>();
        for (IPermission next : permissions.getAllPermissions()) {
            ids.add(next.getID());
        }
        // Permissions keep the order in which the SDK lists them.
        assertEquals(List.of("access_shared", "use_camera", "access_internet", "record_audio", "read_geolocation", "run_native"),
                ids);
        IPermission camera = permissions.getPermission("use_camera");
        assertEquals("Camera", camera.getName());
        assertSame(IPermission.Kind.USER, camera.kind());
        assertSame(IPermission.Kind.SYSTEM, permissions.getPermission("run_native").kind());
        // Both a null id and an id the SDK does not list give null.
        assertNull(permissions.getPermission(null));
        assertNull(permissions.getPermission("unknown"));

        permissions.include(camera);
        assertEquals(List.of(camera), List.copyOf(permissions.getIncludedPermissions()));
        // A second getPermissions call gives a new set with nothing included, so an include on one
        // set never reaches another.
        assertTrue(sdk.getPermissions().getIncludedPermissions().isEmpty());
        permissions.exclude(camera);
        assertTrue(permissions.getIncludedPermissions().isEmpty());
    }

    @Test
    void tellsListenersOfAChangeOfTheSDKLocation(@TempDir File notAnSDK) {
        SDKRegistry registry = new SDKRegistry();
        List<ISDKKind> fired = new ArrayList<>();
        // The listener is told the SDK kind whenever the location changes.
        registry.addListener(fired::add);

        // Setting the location to an SDK folder fires once with that SDK's kind.
        registry.preferenceChange(new PreferenceChangeEvent(NODE, CorePreferences.SDK_LOCATION, null, STUB));
        assertEquals(List.of(SDKKind.TABLET), fired);

        // Clearing the location fires again, still with TABLET, the kind of the SDK that was set.
        registry.preferenceChange(new PreferenceChangeEvent(NODE, CorePreferences.SDK_LOCATION, STUB, null));
        assertEquals(List.of(SDKKind.TABLET, SDKKind.TABLET), fired);

        fired.clear();
        // A change to any other key is ignored.
        registry.preferenceChange(new PreferenceChangeEvent(NODE, CorePreferences.DEBUG_TOKENS, null, STUB));
        // A location that holds no SDK fires nothing, so the list stays empty.
        registry.preferenceChange(new PreferenceChangeEvent(NODE, CorePreferences.SDK_LOCATION, null, notAnSDK.getPath()));
        assertEquals(List.of(), fired);
    }
}
