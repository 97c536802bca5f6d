/*
 * Decides whether a workspace file is an application descriptor. It prefers the declared content
 * type and falls back to the file name when the type can't be used.
 */
package com.alrarix.tools.bbt.internal.core.packaging;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.core.runtime.content.IContentType;

/**
 * The content type of application descriptors.
 */
public final class BBTXMLContentType {
    /** The content type's id, declared in plugin.xml. */
    private static final String ID = "com.alrarix.tools.bbt.xml.ui.barDescriptor"; //$NON-NLS-1$
    /** The file name of application descriptors. */
    private static final String FILE_NAME = "bar-descriptor.xml"; //$NON-NLS-1$

    /**
     * No instances; the class offers a static check only.
     */
    private BBTXMLContentType() {
    }

    /**
     * Whether the file's content type is (a kind of) the descriptor content type; by its name when
     * the file has no content description or the content type is not declared.
     */
    public static boolean isBBTXMLFile(IFile file) throws CoreException {
        // Reading the description may throw a CoreException, which is passed on to the caller.
        IContentDescription description = file.getContentDescription();
        IContentType type = Platform.getContentTypeManager().getContentType(ID);
        // The fallback is an exact, case-sensitive name match, so Bar-Descriptor.xml does not
        // count. isKindOf also accepts content types derived from the declared one.
        return (description == null || type == null) ? FILE_NAME.equals(file.getName())
                : description.getContentType().isKindOf(type);
    }
}
