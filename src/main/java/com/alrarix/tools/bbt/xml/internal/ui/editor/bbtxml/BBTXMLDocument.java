package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml;

import com.google.common.base.Predicate;
import com.google.common.collect.Maps;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorResource;
import com.alrarix.tools.bbt.appdescriptor.util.IncrementalTextUpdater;
import com.alrarix.tools.bbt.appdescriptor.util.LocationAdapter;
import com.alrarix.tools.bbt.xml.core.model.AppDescriptorModelEvent;
import com.alrarix.tools.bbt.xml.core.model.IAppDescriptorModelListener;
import com.alrarix.tools.bbt.xml.core.model.IAppDescriptorModelReference;
import com.alrarix.tools.bbt.xml.internal.ui.BBTXMLUIPlugin;
import com.alrarix.tools.utils.concurrent.Hysteresis;
import com.alrarix.tools.utils.ui.core.UIExecutors;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultPositionUpdater;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.xml.sax.InputSource;

/**
 * A DOM document representation that is suitable for BBTXML operations.
 */
public class BBTXMLDocument implements IBBTXMLDocument, LocationAdapter.Range.Factory {
    /**
     * Listeners are notified on the display thread when events go through firePropertyChange.
     */
    private final PropertyChangeSupport bean = new PropertyChangeSupport(this);
    private final IDocument document;
    private IAppDescriptorModelReference model;
    private AppDescriptor appDescriptor;
    private IStatus parseStatus = Status.OK_STATUS;
    private IAppDescriptorModelListener dirtyListener;
    private boolean dirty;
    /**
     * Shared with the synch timer so that changing the reparse flag cannot interleave with a timed
     * reparse.
     */
    private final Lock synchLock = new ReentrantLock();
    private final Hysteresis synch;
    private boolean synching;
    /**
     * Reparsing starts disabled. The idle timer does nothing until setReparsingEnabled(true) is
     * called.
     */
    private boolean synchEnabled = false;

    /**
     * Constructor.
     *
     * @param document The document object, as seen by the
     *   Eclipse text editor framework.
     */
    BBTXMLDocument(IDocument document) {
        this.document = document;

        // Watch for changes of the document.  This will trigger re-parse sync'ing
        // and mark the underlying model object as dirty, so that we know to write
        // out its contents when saving, and when the text editor framework asks
        // whether the document needs saving.
        //
        document.addPrenotifiedDocumentListener(new IDocumentListener() {
            @Override
            public void documentAboutToBeChanged(DocumentEvent event) {
                // Ignore
            }

            @Override
            public void documentChanged(DocumentEvent event) {
                // A prenotified listener runs before ordinary document listeners, so the model is
                // already marked dirty when they see the change.
                handleDocumentChanged(event);
            }

        });

        // Watch for changes in the document, so that we can update the models and
        // compensate for insertions and deletions in the data location records of
        // the element entities.  The category is:
        // - "bbtxmlRange": for elements,
        //
        document.addPositionCategory("bbtxmlRange");
        // The category must exist before positions are added to it. The updater then shifts those
        // positions on every insertion or deletion.
        document.addPositionUpdater(new DefaultPositionUpdater("bbtxmlRange"));

        // Synch with the text document to keep the model up to date (on an idle timer), on the
        // display thread where the model is reloaded, so that the lock is never held while waiting
        // for that thread
        synch = Hysteresis.Builder.on(new Runnable() {
            // Each timed synch forces a reparse of the whole document text.
            @Override
            public void run() {
                // Handle parsing of changes on timer
                getAppDescriptor(/* force */ true);
            }
        })
            .executingWith(UIExecutors.async())
            .synchronizedOn(synchLock)
            .guardedBy(new Predicate<Runnable>() {
                @Override
                public boolean apply(Runnable input) {
                    // Don't synch while in the middle of a previous update
                    // or while reparsing is disabled
                    return !synching && isReparsingEnabled();
                }
            }).build();
    }

    /** {@inheritDoc} */
    @Override
    public final IDocument getDocument() {
        return document;
    }

    /** {@inheritDoc} */
    @Override
    public void dispose() {
        // Stop synching with the document
        synch.dispose();
    }

    /** Create the load options to be passed when loading the BBTXML model. */
    private Map<Object, Object> createLoadOptions() {
        Map<Object, Object> result = Maps.newHashMap();

        // The keys must match those the model reads. The document resolves text locations and
        // creates ranges, so model ranges become BBTXMLPosition objects in this document.
        result.put("com.alrarix.tools.bbt.apdescriptor:text_location_resolver", this);
        result.put("com.alrarix.tools.bbt.apdescriptor:range_factory", this);

        // This is how the BBTXML model updates its text representation
        result.put("com.alrarix.tools.bbt.apdescriptor:text_store", new IncrementalTextUpdater.TextStore() {
            @Override
            public String getLineDelimiter() {
                // First, see if the document has any delimiter
                String result = null;
                try {
                    // A document with no line break has no delimiter on line 0, which leaves the
                    // result null.
                    result = document.getLineDelimiter(0);
                } catch (BadLocationException e) {
                    // Ignore
                }

                if (result == null) {
                    // The platform separator is used only if the document accepts it as legal;
                    // otherwise the first legal delimiter is used. For example, with legal {"\n",
                    // "\r", "\r\n"} and a platform "\r\n", the result is "\r\n".
                    String systemResult = System.getProperty("line.separator");
                    String[] all = document.getLegalLineDelimiters();

                    for (String next : all) {
                        if (next.equals(systemResult)) {
                            result = systemResult;
                            break;
                        }
                    }

                    if (result == null) {
                        result = all[0];
                    }
                }

                return result;
            }

            @Override
            public String get() {
                return document.get();
            }

            @Override
            public String get(int offset, int length) {
                // Bad ranges are logged, not thrown; the store returns "" and the model continues.
                try {
                    return document.get(offset, length);
                } catch (BadLocationException e) {
                    BBTXMLUIPlugin.error("Invalid test range.", e);
                    return "";
                }
            }

            @Override
            public void replace(int offset, int length, String replacement) {
                try {
                    document.replace(offset, length, replacement);
                } catch (BadLocationException e) {
                    BBTXMLUIPlugin.error("Invalid replacement range.", e);
                }
            }

            @Override
            public int getLineOffset(int line) {
                // A bad line is logged and 0 is returned, which callers cannot tell apart from a
                // real offset of 0.
                int result = 0;
                try {
                    result = document.getLineOffset(line);
                } catch (BadLocationException e) {
                    BBTXMLUIPlugin.error("Line index out of range: " + line, e);
                }
                return result;
            }

            @Override
            public int getLineLength(int line) {
                int result = 0;
                try {
                    result = document.getLineLength(line);
                } catch (BadLocationException e) {
                    BBTXMLUIPlugin.error("Line index out of range: " + line, e);
                }
                return result;
            }

            @Override
            public int getLineOfOffset(int offset) {
                int result = 0;
                try {
                    result = document.getLineOfOffset(offset);
                } catch (BadLocationException e) {
                    BBTXMLUIPlugin.error("Offset out of range: " + offset, e);
                }
                return result;
            }

            @Override
            public int getChar(int offset) {
                // -1 marks an offset outside the document.
                int result = -1;
                try {
                    result = document.getChar(offset);
                } catch (BadLocationException e) {
                    BBTXMLUIPlugin.error("Offset out of range: " + offset, e);
                }
                return result;
            }
        });

        return result;
    }

    /**
     * Binds me to a BBTXML model, moving my dirty listener from the previous
     * model to the new one.
     *
     * @param model The XML model to bind to the document, or {@code null}.
     */
    void setModel(IAppDescriptorModelReference model) {
        // Identity check, so rebinding the same model does not add the listener twice. The same
        // lazily created listener is removed from the old model and added to the new one.
        if (model != this.model) {
            if (this.model != null) {
                this.model.removeAppDescriptorModelListener(getDirtyListener());
            }

            this.model = model;

            if (this.model != null) {
                this.model.addAppDescriptorModelListener(getDirtyListener());
            }
        }
    }

    /**
     * Retrieves my underlying XML model object.
     *
     * @return My XML model.
     */
    IAppDescriptorModelReference getModel() {
        return model;
    }

    /**
     * (Re-)load my XML model from my underlying document.
     */
    void load() {
        // Needs a bound model. On an IOException the failure is only logged, naming the resource
        // file or, if there is none, "bar-descriptor.xml".
        try {
            // Re-parse the whole text of the document
            model.reload(new InputSource(new StringReader(document.get())), createLoadOptions());
        } catch (IOException e) {
            String filename = (model.get() != null) ? ((AppDescriptorResource) model.get()).getURI().lastSegment() : "bar-descriptor.xml"; //$NON-NLS-1$
            BBTXMLUIPlugin.error(NLS.bind("Failed to load {0} file.", filename), e); //$NON-NLS-1$
        }
    }

    /**
     * Retrieves the root BBTXML object in my document.
     *
     * @param forceParse Whether to force a re-parse before returning the root
     * @return My root BBTXML object, or {@code null} if the document is in an
     *    unparsed condition (whether due to no re-parse request or a parse failure)
     */
    @Override
    public AppDescriptor getAppDescriptor(boolean forceParse) {
        // Loads on first use even without force. The returned descriptor is set only by the model
        // listener, so it stays null until a load event reaches it.
        if (!model.isLoaded() || forceParse) {
            load();
        }

        return appDescriptor;
    }

    /** Retrieves the status of the result of my last parse operation. */
    @Override
    public IStatus getParseStatus() {
        return parseStatus;
    }

    private void setParseStatus(IStatus parseStatus) {
        IStatus old = this.parseStatus;
        // Null is normalized to OK_STATUS, so getParseStatus never returns null.
        this.parseStatus = (parseStatus == null) ? Status.OK_STATUS : parseStatus;
        firePropertyChange("parseStatus", old, this.parseStatus);
    }

    /** Lazily create and return a listener that implements my dirty interest. */
    private IAppDescriptorModelListener getDirtyListener() {
        if (dirtyListener == null) {
            dirtyListener = new IAppDescriptorModelListener() {
                @Override
                public void appDescriptorModelChanged(AppDescriptorModelEvent event) {
                    // LOADED and RELOADED replace the descriptor and the parse status,
                    // DIRTY_CHANGED mirrors the model's dirty flag, and other types are ignored.
                    switch (event.getType()) {
                        case AppDescriptorModelEvent.LOADED:
                        case AppDescriptorModelEvent.RELOADED: {
                            AppDescriptor old = appDescriptor;
                            appDescriptor = event.getModel().getAppDescriptor();
                            setParseStatus(BasicDiagnostic.toIStatus(event.getModel().getParseDiagnostic()));

                            firePropertyChange("appDescriptor", old, appDescriptor);
                            break;
                        }
                        case AppDescriptorModelEvent.DIRTY_CHANGED: {
                            setDirty(event.getSource().isDirty());
                            break;
                        }
                    }
                }

            };
        }

        return dirtyListener;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isDirty() {
        return dirty;
    }

    /** {@inheritDoc} */
    @Override
    public boolean exists() {
        // False while no model is bound.
        return (model != null) && model.exists();
    }

    /** {@inheritDoc} */
    @Override
    public void saved() {
        ((AppDescriptorResource) model.get()).setModified(false);
        // Needs a bound, loaded model. The resource's modified flag is cleared as well as this
        // document's own flag.
        setDirty(false);
    }

    private void setDirty(boolean dirty) {
        boolean old = this.dirty;
        // Fires only on an actual change.
        if (old != dirty) {
            this.dirty = dirty;
            firePropertyChange("dirty", old, this.dirty);
        }
    }

    /**
     * Creates a range to be associated with the whole model or an element therein,
     * as a location in my document.
     *
     * @param target The object representing the model element that the range is
     *    for.
     * @return The range.
     */
    @Override
    public LocationAdapter.Range createRange(EObject target) {
        return new BBTXMLPosition(target, null, this);
    }

    /**
     * Creates a range to be associated with a particular reference to a object in
     * the model.
     *
     * @param target The target object that is referenced by the range.
     * @param property The structural feature that references the object.
     * @return The range.
     */
    @Override
    public LocationAdapter.Range createRange(EObject target, EStructuralFeature property) {
        // The other overload passes a null property, meaning the range covers the whole element.
        return new BBTXMLPosition(target, property, this);
    }

    /** {@inheritDoc} */
    @Override
    public void updateText() {
        // Does nothing when unbound, when not loaded, or when the resource has no incremental
        // updater.
        if ((model != null) && model.isLoaded()) {
            IncrementalTextUpdater updater = ((AppDescriptorResource) model.get()).getIncrementalTextUpdater();

            if (updater != null) {
                // The text edits made here come from the model, so they need no reparse
                synching = true;
                try {
                    updater.updateText();
                } finally {
                    synching = false;
                }
            }
        }
    }

    /**
     * Obtains the linear (0-based) position of the offset as would be seen by the
     * Eclipse text editor, taking the XML line and column coordinates as input.
     */
    @Override
    public int getOffsetOf(int line, int column) {
        int result = 0;

        try {
            // Lines are 0-based here and the column is added directly. For example, line 2
            // starting at offset 40 with column 5 gives 45. A bad line is logged and yields 0.
            result = document.getLineOffset(line) + column;
        } catch (BadLocationException e) {
            BBTXMLUIPlugin.error("No such line number in the document: " + line, e);
        }

        return result;
    }

    /**
     * Obtains the length (number of characters) of a line in the XML model.
     * This excludes the trailing line delimiter.
     *
     * @param line The line whose length to query.
     * @return The line length.
     */
    public int getLengthOfLine(int line) {
        int result = 0;

        try {
            // The document's line length includes the delimiter, so it is subtracted. For example,
            // "abc\r\n" gives 5 - 2 = 3. The last line has no delimiter.
            result = document.getLineLength(line);

            String delim = document.getLineDelimiter(line);
            if (delim != null) {
                result -= delim.length();
            }
        } catch (BadLocationException e) {
            BBTXMLUIPlugin.error("No such line number in the document: " + line, e);
        }

        return result;
    }

    void handleDocumentChanged(DocumentEvent event) {
        // Edits made before a model is bound are neither tracked nor reparsed.
        if (model != null) {
            model.markDirty();

            // Synchronize with the text document on idle, unless the model is writing the text
            if (!synching) {
                synch.post();
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setReparsingEnabled(boolean reparse) {
        // Takes the same lock the synch timer was built with.
        synchLock.lock();
        try {
            this.synchEnabled = reparse;
        } finally {
            synchLock.unlock();
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean isReparsingEnabled() {
        // Read without the lock.
        return this.synchEnabled;
    }

    /**
     * Fires notification of a change in the value of a property.
     *
     * @param property The name of the changed property.
     * @param oldValue The old value.
     * @param newValue The new value.
     */
    private void firePropertyChange(String property, Object oldValue, Object newValue) {
        firePropertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
    }

    /**
     * Fires a property change event.
     * <p>
     * Property change notifications are delivered on the display thread.  Raw events fired
     * from other threads are posted asynchronously to the display thread.
     * </p>
     *
     * @param evt The event to fire.
     */
    private void firePropertyChange(final PropertyChangeEvent evt) {
        // Display.getCurrent is non-null only on a UI thread. From other threads the event is
        // queued on the default display and delivered later, possibly after further changes.
        Display current = Display.getCurrent();
        if (current != null) {
            bean.firePropertyChange(evt);
        } else {
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    bean.firePropertyChange(evt);
                }
            });
        }
    }

    /** {@inheritDoc} */
    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
        bean.addPropertyChangeListener(l);
    }

    /** {@inheritDoc} */
    @Override
    public void addPropertyChangeListener(String property, PropertyChangeListener l) {
        bean.addPropertyChangeListener(property, l);
    }

    /** {@inheritDoc} */
    @Override
    public void removePropertyChangeListener(PropertyChangeListener l) {
        bean.removePropertyChangeListener(l);
    }

    /** {@inheritDoc} */
    @Override
    public void removePropertyChangeListener(String property, PropertyChangeListener l) {
        bean.removePropertyChangeListener(property, l);
    }
}
