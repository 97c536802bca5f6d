/*
 * Reads a debug token file as a jar archive and keeps the author, author id and PIN list from its
 * main manifest attributes. read never throws: a file that can't be opened or read becomes a token
 * with all values null and no PINs, which getState reports as INVALID. The state is worked out on
 * each call from whether both author and author id are present.
 */
package com.alrarix.tools.bbt.internal.core.signing;

import com.alrarix.tools.bbt.core.signing.IDebugToken;
import com.google.common.base.Splitter;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.IPath;

/**
 * A debug token file: a zip archive whose {@code META-INF/MANIFEST.MF} names the author
 * ({@code Package-Author}), the author id ({@code Package-Author-Id}) and the device PINs
 * ({@code Debug-Token-Device-Id}, separated by commas).
 */
final class DebugToken implements IDebugToken {
    private final IPath path;
    private final String author;
    private final String authorId;
    private final List<String> pins;

    private DebugToken(File file, String author, String authorId, String pins) {
        // The OS path is kept as given, whether relative or absolute.
        this.path = IPath.fromOSString(file.getPath());
        this.author = author;
        this.authorId = authorId;
        // A missing attribute gives an empty list. For example, "A1, ,B2" gives A1 and B2.
        this.pins = pins == null ? Collections.<String>emptyList()
                : Splitter.on(',').trimResults().omitEmptyStrings().splitToList(pins);
    }

    static DebugToken read(File file) {
        // false turns off signature verification. The archive is closed on every way out of the
        // block.
        try (JarFile jar = new JarFile(file, false)) {
            Manifest manifest = jar.getManifest();
            // A jar without a manifest yields empty attributes, so every value is null and the
            // token is INVALID.
            Attributes main = manifest == null ? new Attributes() : manifest.getMainAttributes();
            return new DebugToken(file, main.getValue("Package-Author"), main.getValue("Package-Author-Id"), //$NON-NLS-1$ //$NON-NLS-2$
                    main.getValue("Debug-Token-Device-Id")); //$NON-NLS-1$
        } catch (IOException e) {
            // Also covers a missing file, since opening one throws an IOException.
            return new DebugToken(file, null, null, null);
        }
    }

    @Override
    public State getState() {
        // An author alone, or an author id alone, is not enough for LOADED.
        return author != null && authorId != null ? State.LOADED : State.INVALID;
    }

    @Override
    public String getAuthor() {
        return author;
    }

    @Override
    public String getAuthorId() {
        return authorId;
    }

    @Override
    public IPath getPath() {
        return path;
    }

    @Override
    public List<String> getPINs() {
        return pins;
    }
}
