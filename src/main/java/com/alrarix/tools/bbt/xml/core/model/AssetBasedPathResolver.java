/*
 * Translates between an asset's target path and its source path by looking the path up among
 * assets. It searches the given container first, then the app the supplier returns at call time.
 * The first asset whose path equals the given one exactly wins, and a path with no match comes
 * back unchanged, null included.
 */
package com.alrarix.tools.bbt.xml.core.model;

import com.google.common.base.Supplier;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.Container;

/**
 * Maps the target path of an asset (the path in the package) to its source path and back. The
 * context container's assets are searched first, then those of the app. Paths that match no asset
 * are left as they are.
 */
public class AssetBasedPathResolver implements IPathResolver {
    private final Supplier<AppDescriptor> model;

    /**
     * @param model supplies the app on every call; it may supply {@code null}
     */
    public AssetBasedPathResolver(Supplier<AppDescriptor> model) {
        this.model = model;
    }

    @Override
    public String resolve(Container context, String path) {
        // For example, an asset with target icons/a.png and source res/a.png makes resolve turn
        // icons/a.png into res/a.png, and deresolve do the reverse.
        Asset asset = find(context, path, false);
        return asset == null ? path : asset.getSourcePath();
    }

    @Override
    public String deresolve(Container context, String absolutePath) {
        Asset asset = find(context, absolutePath, true);
        return asset == null ? absolutePath : asset.getTargetPath();
    }

    private Asset find(Container context, String path, boolean bySource) {
        Asset result = null;
        if (path != null) {
            if (context != null) {
                result = findIn(context, path, bySource);
            }
            AppDescriptor app = model.get();
            // The app is skipped when it is the context itself, which was already searched.
            if (result == null && app != null && app != context) {
                result = findIn(app, path, bySource);
            }
        }
        return result;
    }

    private static Asset findIn(Container container, String path, boolean bySource) {
        for (Asset next : container.getAssets()) {
            if (path.equals(bySource ? next.getSourcePath() : next.getTargetPath())) {
                return next;
            }
        }
        return null;
    }
}
