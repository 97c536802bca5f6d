/*
 * Event object that carries one of three change types and has, as its source, the model reference
 * whose listeners are told.
 */
package com.alrarix.tools.bbt.xml.core.model;

import java.util.EventObject;

/**
 * A change of a descriptor model, told to the listeners of one reference to it.
 */
public class AppDescriptorModelEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    /** The model was loaded for the first time. */
    public static final int LOADED = 0;
    /** The model was loaded again. */
    public static final int RELOADED = 2;
    /** The dirty state of the model changed. */
    public static final int DIRTY_CHANGED = 3;

    /**
     * Stored exactly as passed to the constructor; the constants are 0, 2 and 3.
     */
    private final int type;

    /**
     * @param source the reference whose listener is told
     * @param type {@link #LOADED}, {@link #RELOADED} or {@link #DIRTY_CHANGED}
     */
    public AppDescriptorModelEvent(IAppDescriptorModelReference source, int type) {
        super(source);
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /** The reference to the changed model (the source). */
    public IAppDescriptorModelReference getModel() {
        return getSource();
    }

    @Override
    public IAppDescriptorModelReference getSource() {
        // The cast holds because the only constructor takes an IAppDescriptorModelReference as the
        // source.
        return (IAppDescriptorModelReference) super.getSource();
    }
}
