/*
 * Contract of one client's handle on a descriptor model shared through the model manager. A client
 * sets the executor and save handler before loading, so that loading, saving and notifying use
 * them. It then adds listeners, loads or reloads the model and reads its root, which stays null
 * until a parse succeeds. Events arrive as AppDescriptorModelEvents whose source is the reference
 * the listener was added through. Each reference is released once, which also drops its listeners.
 */
package com.alrarix.tools.bbt.xml.core.model;

import com.google.common.base.Supplier;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Executor;

import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.ecore.resource.Resource;
import org.xml.sax.InputSource;

/**
 * One client's handle on a shared descriptor model.
 */
public interface IAppDescriptorModelReference {

    /** The model's resource; the same instance for the model's lifetime, loaded or not. */
    Resource get();

    /** Drops this reference and the listeners added through it; releasing again does nothing. */
    void release();

    /**
     * Sets the executor through which this reference loads, reloads and saves the model and tells
     * its listeners; {@code null} runs them on the calling thread.
     */
    void setExecutor(Executor executor);

    /**
     * Sets what saves the model instead of writing the resource (e.g. saving the editor's text);
     * {@code null} for none.
     */
    void setSaveHandler(Supplier<? extends Runnable> saveHandler);

    /**
     * Listeners are told through this reference's executor, or on the calling thread when none is
     * set.
     */
    void addAppDescriptorModelListener(IAppDescriptorModelListener listener);

    void removeAppDescriptorModelListener(IAppDescriptorModelListener listener);

    /**
     * Parses the model again from the given text, keeping its dirty state. Parse errors do not
     * throw: they are reported by {@link #getParseDiagnostic()}.
     *
     * @throws IOException if the text cannot be read
     */
    void reload(InputSource source, Map<?, ?> options) throws IOException;

    boolean isLoaded();

    /** Whether the model's file exists. */
    boolean exists();

    /** Marks the model as changed. */
    void markDirty();

    /**
     * Loads the model from its file, if it is not loaded yet.
     *
     * @throws IOException if the file cannot be read
     */
    void load(Map<?, ?> options) throws IOException;

    /**
     * Saves the model through the save handler if one is set, else writes its resource.
     *
     * @throws IOException if the file cannot be written
     */
    void save() throws IOException;

    /** Whether the model changed since it was loaded or saved. */
    boolean isDirty();

    /** The root of the model, or {@code null} when it is not loaded or could not be parsed. */
    AppDescriptor getAppDescriptor();

    /** The problems of the last (re)load; {@link Diagnostic#OK_INSTANCE} if there were none. */
    Diagnostic getParseDiagnostic();
}
