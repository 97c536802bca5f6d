package com.alrarix.tools.bbt.core.permissions;

/**
 * A permission an application asks for in its descriptor (an {@code <action>}), as an SDK knows it.
 */
public interface IPermission {
    /** The kinds of permission. */
    enum Kind {
        /** An ordinary permission the user grants. */
        USER,
        /** A system permission ({@code <action system="true">}). */
        SYSTEM
    }

    /** The action id as written in the descriptor. */
    String getID();

    /** The display name. */
    String getName();

    /** The description, or null. */
    String getDescription();

    /** The kind of permission. */
    Kind kind();
}
