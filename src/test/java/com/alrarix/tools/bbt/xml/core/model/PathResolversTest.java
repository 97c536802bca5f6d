/*
 * Checks the path resolvers that turn descriptor paths into file system paths and back.
 * ProjectRelativePathResolver joins relative paths to the project location. AssetBasedPathResolver
 * maps an asset's target path to its source path, looking at the configuration's assets before the
 * app's. PathResolvers.compose chains the two, and PathResolvers.adapt wraps the result.
 */
package com.alrarix.tools.bbt.xml.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.common.base.Suppliers;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.Configuration;
import com.alrarix.tools.bbt.appdescriptor.Container;

import java.lang.reflect.Proxy;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.Test;

class PathResolversTest {

    /** A project that only knows its location. */
    private static IProject projectAt(String location) {
        // A dynamic proxy answers getLocation with the given path and returns null for every other
        // method.
        return (IProject) Proxy.newProxyInstance(IProject.class.getClassLoader(), new Class<?>[] { IProject.class },
                (proxy, method, args) -> method.getName().equals("getLocation") ? new Path(location) : null);
    }

    /**
     * Creates an asset that maps the source path to the target path and adds it to the given
     * container.
     */
    private static Asset asset(Container container, String source, String target) {
        Asset result = AppDescriptorFactory.eINSTANCE.createAsset();
        result.setSourcePath(source);
        result.setTargetPath(target);
        container.getAssets().add(result);
        return result;
    }

    @Test
    void projectRelativeResolvesRelativePathsInTheProjectOnly() {
        IPathResolver resolver = new ProjectRelativePathResolver(Suppliers.ofInstance(projectAt("/ws/proj")));
        assertEquals("/ws/proj/icons/a.png", resolver.resolve(null, "icons/a.png"));
        // A trailing slash is kept, so folder paths stay folders.
        assertEquals("/ws/proj/lib/", resolver.resolve(null, "lib/"));
        // An absolute path is returned unchanged.
        assertEquals("/other/a.png", resolver.resolve(null, "/other/a.png"));
        assertNull(resolver.resolve(null, null));
        assertEquals("icons/a.png", resolver.deresolve(null, "/ws/proj/icons/a.png"));
        // A path outside the project location stays absolute, because there is no relative form
        // for it.
        assertEquals("/ws/project2/a.png", resolver.deresolve(null, "/ws/project2/a.png"));

        // With no project, a relative path is returned as it is.
        IPathResolver noProject = new ProjectRelativePathResolver(Suppliers.ofInstance(null));
        assertEquals("icons/a.png", noProject.resolve(null, "icons/a.png"));
    }

    @Test
    void composedResolverGoesThroughTheAssetsOfTheConfigurationThenTheApp() {
        AppDescriptor app = AppDescriptorFactory.eINSTANCE.createAppDescriptor();
        Configuration config = AppDescriptorFactory.eINSTANCE.createConfiguration();
        app.getConfigurations().add(config);
        asset(app, "art/icon.png", "icon.png");
        asset(app, "art/splash.png", "splash.png");
        // The configuration maps icon.png to a different source than the app does.
        asset(config, "art/debug-icon.png", "icon.png");
        IPathResolver resolver = PathResolvers.compose(
                new ProjectRelativePathResolver(Suppliers.ofInstance(projectAt("/ws/proj"))),
                new AssetBasedPathResolver(Suppliers.ofInstance(app)));

        // icon.png goes to art/icon.png through the app's asset, and that source is then joined to
        // the project location.
        assertEquals("/ws/proj/art/icon.png", resolver.resolve(app, "icon.png"));
        // For the configuration, its own asset wins over the app's asset with the same target.
        assertEquals("/ws/proj/art/debug-icon.png", resolver.resolve(config, "icon.png"));
        // The configuration has no splash.png asset, so the app's asset is used.
        assertEquals("/ws/proj/art/splash.png", resolver.resolve(config, "splash.png"));
        // No asset targets other.png, so only the project step applies.
        assertEquals("/ws/proj/other.png", resolver.resolve(app, "other.png"));
        // deresolve runs the chain backwards: it strips the project location, then maps
        // art/icon.png back to its target icon.png.
        assertEquals("icon.png", resolver.deresolve(app, "/ws/proj/art/icon.png"));
        assertEquals("other.png", resolver.deresolve(app, "/ws/proj/other.png"));
        assertEquals("/ws/proj/art/icon.png", PathResolvers.adapt(resolver).resolve(app, "icon.png"));
    }
}
