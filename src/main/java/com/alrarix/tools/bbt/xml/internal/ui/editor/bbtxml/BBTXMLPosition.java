/*
 * Tracks a model element's span in an IDocument as a JFace Position, which the document shifts
 * when text is inserted or removed before or inside it. Every change of offset or length first
 * removes the position from the "bbtxmlRange" category and then adds it back, and delete removes
 * it for good. A position is registered only while it lies within the text. The category must
 * already exist in the document, or the calls throw IllegalStateException.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml;

import com.alrarix.tools.bbt.appdescriptor.util.LocationAdapter;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;

/**
 * A range of a model element in the text, kept in the document's "bbtxmlRange" category so that
 * edits of the text shift it.
 */
class BBTXMLPosition extends Position implements LocationAdapter.Range {
    private static final String CATEGORY = "bbtxmlRange"; //$NON-NLS-1$
    /**
     * The text document of the BBTXMLDocument; its position category holds this range.
     */
    private final IDocument document;

    /**
     * @param target The element the range is for.
     * @param property The feature of the element whose value the range covers, or {@code null}
     *    for the whole element.
     * @param document The document whose text the range lies in.
     */
    BBTXMLPosition(EObject target, EStructuralFeature property, BBTXMLDocument document) {
        this.document = document.getDocument();
    }

    @Override
    public void setOffset(int offset) {
        // The document keeps its positions sorted by offset, so the position is added again.
        untrack();
        super.setOffset(offset);
        track();
    }

    @Override
    public void setLength(int length) {
        untrack();
        super.setLength(length);
        track();
    }

    @Override
    public void delete() {
        super.delete();
        // Marked deleted first and then removed, so the document stops moving it and readers see
        // isDeleted.
        untrack();
    }

    /** Adds me to the document once I lie inside its text. */
    private void track() {
        // Example: with a text length of 100, offset 90 and length 10 are added, but offset 95 and
        // length 10 are not. Since setters untrack first, such a range stays untracked until a
        // later setter brings it inside the text.
        if ((offset >= 0) && (length >= 0) && (offset + length <= document.getLength())) {
            try {
                document.addPosition(CATEGORY, this);
            } catch (BadLocationException | BadPositionCategoryException e) {
                throw new IllegalStateException(e); // checked above; BBTXMLDocument adds the category
            }
        }
    }

    private void untrack() {
        try {
            // The document does nothing when asked to remove a position it does not hold, so this
            // can run before every change.
            document.removePosition(CATEGORY, this);
        } catch (BadPositionCategoryException e) {
            throw new IllegalStateException(e); // BBTXMLDocument adds the category
        }
    }
}
