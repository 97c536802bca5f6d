/*
 * Maps descriptor paths relative to a project onto the project's location on disk and back, asking
 * the supplier for the project on every call.
 */
package com.alrarix.tools.bbt.xml.core.model;

import com.google.common.base.Supplier;
import com.alrarix.tools.bbt.appdescriptor.Container;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Resolves relative paths against the project's location. Absolute paths, and any path when there
 * is no project, are left as they are.
 */
public class ProjectRelativePathResolver implements IPathResolver {
    private final Supplier<IProject> project;

    /**
     * @param project supplies the project on every call; it may supply {@code null}
     */
    public ProjectRelativePathResolver(Supplier<IProject> project) {
        this.project = project;
    }

    @Override
    public String resolve(Container context, String path) {
        IPath location = getLocation();
        if (path == null || location == null || new Path(path).isAbsolute()) {
            return path;
        }
        // For example, location /ws/p and path res/a.png give /ws/p/res/a.png, written with the
        // platform's separators.
        return location.append(path).toOSString();
    }

    @Override
    public String deresolve(Container context, String absolutePath) {
        IPath location = getLocation();
        if (absolutePath == null || location == null) {
            return absolutePath;
        }
        IPath path = new Path(absolutePath);
        if (!location.isPrefixOf(path)) {
            return absolutePath;
        }
        // Drops the location's segments and the device, so /ws/p/res/a.png gives res/a.png. The
        // result always uses forward slashes, with any drive letter removed.
        return path.removeFirstSegments(location.segmentCount()).setDevice(null).toString();
    }

    private IPath getLocation() {
        IProject result = project.get();
        // Null when there is no project or getLocation cannot determine a location; resolve and
        // deresolve then return the path unchanged.
        return result == null ? null : result.getLocation();
    }
}
