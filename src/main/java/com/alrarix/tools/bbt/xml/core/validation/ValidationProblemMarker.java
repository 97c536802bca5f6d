/*
 * Turns an EMF validation diagnostic into problem markers on the descriptor's workspace file.
 * replaceMarkers deletes the file's earlier markers of this type and creates one per non-OK child
 * diagnostic, all in a single workspace run. Each marker's attributes come from the child's
 * severity, message, code and first model object or setting. When a text location resolver is
 * given, it also adds a 1-based line number computed from the character offset.
 */
package com.alrarix.tools.bbt.xml.core.validation;

import com.alrarix.tools.bbt.appdescriptor.util.LocationAdapter;
import com.alrarix.tools.bbt.appdescriptor.util.TextLocationResolver;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ICoreRunnable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * The problem markers that validation puts on descriptor files. Besides severity, message and text
 * position, a marker tells the problem's object (its URI fragment), feature (its name) and
 * diagnostic code.
 */
public final class ValidationProblemMarker {

    /** The marker type. */
    private static final String MARKER_TYPE = "com.alrarix.tools.bbt.xml.core.bbtXMLProblem"; //$NON-NLS-1$
    /** String attribute: the URI fragment of the object with the problem. */
    public static final String ELEMENT = "element"; //$NON-NLS-1$
    /** String attribute: the name of the feature with the problem, if any. */
    public static final String FEATURE = "feature"; //$NON-NLS-1$
    /** Integer attribute: the code of the diagnostic. */
    public static final String CODE = "code"; //$NON-NLS-1$

    private ValidationProblemMarker() {
        // not instantiable
    }

    /**
     * @return the workspace file of a platform resource or file URI, or {@code null}
     */
    public static IFile toIFile(URI uri) {
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        if (uri.isPlatformResource()) {
            return root.getFile(new Path(uri.toPlatformString(true)));
        }
        if (uri.isFile()) {
            // For file URIs, getFileForLocation returns null when the location lies outside the
            // workspace; other schemes give null as well.
            return root.getFileForLocation(new Path(uri.toFileString()));
        }
        return null;
    }

    /**
     * @return the marker severity for a diagnostic severity
     */
    public static int toMarkerSeverity(int diagnosticSeverity) {
        // Severities are bit flags. ERROR or CANCEL anywhere in the value gives an error marker,
        // as with ERROR|WARNING. WARNING alone gives a warning, and INFO or OK gives info.
        if ((diagnosticSeverity & (Diagnostic.ERROR | Diagnostic.CANCEL)) != 0) {
            return IMarker.SEVERITY_ERROR;
        }
        if ((diagnosticSeverity & Diagnostic.WARNING) != 0) {
            return IMarker.SEVERITY_WARNING;
        }
        return IMarker.SEVERITY_INFO;
    }

    /**
     * Replaces the file's markers with one per problem among the diagnostic's children, in one
     * workspace operation.
     *
     * @param text resolves the lines of the text the model was loaded from, or {@code null}
     */
    public static void replaceMarkers(final IFile file, final Diagnostic diagnostic, final TextLocationResolver text)
            throws CoreException {
        IWorkspace workspace = file.getWorkspace();
        // Running inside workspace.run batches the deletion and all creations into one resource
        // change notification.
        workspace.run(new ICoreRunnable() {
            @Override
            public void run(IProgressMonitor monitor) throws CoreException {
                // false and DEPTH_ZERO limit the deletion to markers of exactly this type on the
                // file itself.
                file.deleteMarkers(MARKER_TYPE, false, IResource.DEPTH_ZERO);
                for (Diagnostic next : diagnostic.getChildren()) {
                    // Only the root's direct children become markers, and OK children are skipped.
                    if (next.getSeverity() > Diagnostic.OK) {
                        file.createMarker(MARKER_TYPE, getAttributes(next, text));
                    }
                }
            }
        }, null, IWorkspace.AVOID_UPDATE, null);
    }

    /**
     * The attributes of the marker for a problem. Its object and feature are those of the first
     * setting or object in the diagnostic's data; the position is the feature's range, else the
     * object's.
     */
    static Map<String, Object> getAttributes(Diagnostic problem, TextLocationResolver text) {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put(IMarker.SEVERITY, Integer.valueOf(toMarkerSeverity(problem.getSeverity())));
        result.put(IMarker.MESSAGE, problem.getMessage());
        result.put(CODE, Integer.valueOf(problem.getCode()));

        EObject object = null;
        EStructuralFeature feature = null;
        // The first entry that is a setting or an object decides, and other data entries are
        // skipped; a setting also supplies the feature.
        for (Object next : problem.getData()) {
            if (next instanceof EStructuralFeature.Setting) {
                object = ((EStructuralFeature.Setting) next).getEObject();
                feature = ((EStructuralFeature.Setting) next).getEStructuralFeature();
                break;
            } else if (next instanceof EObject) {
                object = (EObject) next;
                break;
            }
        }
        // Proxies and objects outside a resource give no fragment or position, so their markers
        // carry only severity, message and code.
        if (object != null && !object.eIsProxy() && object.eResource() != null) {
            result.put(ELEMENT, object.eResource().getURIFragment(object));
            if (feature != null) {
                result.put(FEATURE, feature.getName());
            }
            LocationAdapter location = LocationAdapter.get(object);
            LocationAdapter.Range range = null;
            if (location != null) {
                // The feature's own range is preferred; without one, the whole object's range is
                // used.
                range = feature == null ? null : location.getRange(feature);
                if (range == null) {
                    range = location.getRange();
                }
            }
            if (range != null && !range.isDeleted()) {
                result.put(IMarker.CHAR_START, Integer.valueOf(range.getOffset()));
                // The end is the offset plus the length, for example 120 and 7 give 127.
                result.put(IMarker.CHAR_END, Integer.valueOf(range.getOffset() + range.getLength()));
                if (text != null) {
                    // lineOf counts from 0 and the marker attribute from 1, hence the +1.
                    result.put(IMarker.LINE_NUMBER, Integer.valueOf(lineOf(text, range.getOffset()) + 1));
                }
            }
        }
        return result;
    }

    /** The 0-based line of an offset; the last line for offsets past the end. */
    private static int lineOf(TextLocationResolver text, int offset) {
        // Walks the lines from the first, keeping end at the offset getOffsetOf gives for the
        // current line at its full length.
        int line = 0;
        int end = text.getOffsetOf(0, text.getLengthOfLine(0));
        while (offset > end) {
            int next = text.getOffsetOf(line + 1, text.getLengthOfLine(line + 1));
            if (next <= end) {
                break;
            }
            end = next;
            line++;
        }
        return line;
    }
}
