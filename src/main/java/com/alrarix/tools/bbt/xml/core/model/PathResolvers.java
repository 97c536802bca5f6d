/*
 * Static helpers that turn an IPathResolver into the model's PathResolver and chain two resolvers
 * into one.
 */
package com.alrarix.tools.bbt.xml.core.model;

import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.appdescriptor.util.PathResolver;

/**
 * Combining and adapting {@link IPathResolver}s.
 */
public final class PathResolvers {

    private PathResolvers() {
        // not instantiable
    }

    /** The model's view of a resolver, e.g. for the validation context. */
    public static PathResolver adapt(final IPathResolver resolver) {
        return new PathResolver() {
            @Override
            public String resolve(Container context, String path) {
                return resolver.resolve(context, path);
            }
        };
    }

    /**
     * Chains two resolvers: a path is resolved by {@code inner}, then by {@code outer}, and
     * deresolved in the opposite order.
     */
    public static IPathResolver compose(final IPathResolver outer, final IPathResolver inner) {
        return new IPathResolver() {
            @Override
            public String resolve(Container context, String path) {
                // For example, with an asset-based inner resolver and a project-relative outer
                // one, icons/a.png first becomes its asset's source res/a.png, then an absolute
                // path under the project location.
                return outer.resolve(context, inner.resolve(context, path));
            }

            @Override
            public String deresolve(Container context, String absolutePath) {
                // The reverse order undoes outer before inner, so such a chain maps that absolute
                // path back to icons/a.png.
                return inner.deresolve(context, outer.deresolve(context, absolutePath));
            }
        };
    }
}
