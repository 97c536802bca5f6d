/*
 * Describes a debug token file: its state, its author and author id, its path and the PINs of the
 * devices it covers.
 */
package com.alrarix.tools.bbt.core.signing;

import java.util.List;

import org.eclipse.core.runtime.IPath;

/**
 * A debug token: a file that lets an author's unsigned applications run on the devices it names.
 */
public interface IDebugToken {
    /** The states of a token. */
    enum State {
        /** Read; author, author id and PINs are known. */
        LOADED,
        /** Missing, unreadable, or without author or author id. */
        INVALID
    }

    /**
     * Check this before using the author or author id, which may be null when the state is
     * INVALID.
     */
    State getState();

    String getAuthor();

    String getAuthorId();

    /** The token's file. */
    IPath getPath();

    /** The PINs of the devices the token is for. */
    List<String> getPINs();
}
