/*
 * Two-way mapping between paths as written in a descriptor and absolute file-system paths, taking
 * the app or configuration container the path belongs to, with null passing through unchanged.
 */
package com.alrarix.tools.bbt.xml.core.model;

import com.alrarix.tools.bbt.appdescriptor.Container;

import org.eclipse.core.resources.IProject;

/**
 * Maps the paths written in a descriptor to file-system paths and back.
 */
public interface IPathResolver {

    /**
     * @param context the container (app or configuration) the path belongs to
     * @param path a path as written in the descriptor, or {@code null}
     * @return the absolute file-system path (keeping a trailing separator), or {@code null} for a
     *         {@code null} path
     */
    String resolve(Container context, String path);

    /**
     * @param context the container (app or configuration) the path will belong to
     * @param absolutePath an absolute file-system path, or {@code null}
     * @return the path to write in the descriptor, or {@code null} for a {@code null} path
     */
    String deresolve(Container context, String absolutePath);

    /** Gives the path resolver for a project; SDK descriptors adapt to it. */
    interface IProvider {

        /**
         * Takes the project so that the resolver it returns can work relative to that project.
         */
        IPathResolver getPathResolver(IProject project);
    }
}
