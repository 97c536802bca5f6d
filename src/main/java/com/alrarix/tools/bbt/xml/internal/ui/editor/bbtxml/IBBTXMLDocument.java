/*
 * Declares what the editor pages need from a BBT XML document: the text, the parsed AppDescriptor,
 * the parse status, dirty and existence state, and control over reparsing. Text and model are kept
 * in step in both directions: setReparsingEnabled decides whether text edits are parsed back into
 * the model, and updateText writes model changes out. Listeners attach either to all properties or
 * to one by name, as the outline does for "appDescriptor".
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.util.TextLocationResolver;

import java.beans.PropertyChangeListener;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.text.IDocument;

/**
 * A text document of a BBT XML file bound to its parsed model. It fires the properties
 * "appDescriptor", "dirty" and "parseStatus".
 */
public interface IBBTXMLDocument extends TextLocationResolver {
    /** The text document. */
    IDocument getDocument();

    /** Stops keeping the model in step with the text. */
    void dispose();

    /**
     * The parsed descriptor, parsing first if not loaded yet or if forced; {@code null} if the
     * text does not parse.
     */
    AppDescriptor getAppDescriptor(boolean forceParse);

    /** The status of the last parse. */
    IStatus getParseStatus();

    /** Whether the model has unsaved changes. */
    boolean isDirty();

    /** Whether the file of the model exists. */
    boolean exists();

    /** Marks the model as saved. */
    void saved();

    /** Writes the changes of the model into the text. */
    void updateText();

    /** Enables or disables reparsing the text after it changes. */
    void setReparsingEnabled(boolean reparse);

    /**
     * Whether text changes are currently parsed back into the model.
     */
    boolean isReparsingEnabled();

    void addPropertyChangeListener(PropertyChangeListener l);

    void addPropertyChangeListener(String property, PropertyChangeListener l);

    void removePropertyChangeListener(PropertyChangeListener l);

    void removePropertyChangeListener(String property, PropertyChangeListener l);
}
