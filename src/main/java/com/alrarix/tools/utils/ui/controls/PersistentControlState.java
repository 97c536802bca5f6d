/*
 * Ties an ExpandableComposite's expanded flag to a persistent resource property. install reads the
 * stored value once into the control, then registers a listener that writes every later expansion
 * change back. The resource is fetched from the supplier on each read and write, so it may be
 * absent at first and appear later.
 */
package com.alrarix.tools.utils.ui.controls;

import com.google.common.base.Supplier;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

/**
 * Keeps a control's state across editor sessions in a persistent property of a resource.
 */
public final class PersistentControlState {

    private final ExpandableComposite control;
    private final QualifiedName key;
    private final boolean defaultExpanded;
    private final Supplier<? extends IResource> resource;

    private PersistentControlState(ExpandableComposite control, String key, boolean defaultExpanded, Supplier<? extends IResource> resource) {
        this.control = control;
        // The key is qualified by this class's name, so plain keys cannot clash with properties
        // stored under other qualifiers.
        this.key = new QualifiedName(PersistentControlState.class.getName(), key);
        this.defaultExpanded = defaultExpanded;
        this.resource = resource;
    }

    /**
     * The expansion state of control, stored under key in the resource; defaultExpanded while
     * nothing is stored.
     */
    public static PersistentControlState expansionState(ExpandableComposite control, String key, boolean defaultExpanded,
            Supplier<? extends IResource> resource) {
        return new PersistentControlState(control, key, defaultExpanded, resource);
    }

    /**
     * Applies the stored state to the control and stores each later change.
     */
    public PersistentControlState install() {
        // Applied before the listener is registered, so restoring the state is not itself written
        // back.
        control.setExpanded(recall());
        control.addExpansionListener(new ExpansionAdapter() {
            @Override
            public void expansionStateChanged(ExpansionEvent e) {
                IResource r = resource.get();
                if (r != null) {
                    try {
                        // Stored as "true" or "false" from the event's new state, which recall
                        // parses back.
                        r.setPersistentProperty(key, String.valueOf(e.getState()));
                    } catch (CoreException ex) {
                        // not stored: the next session starts from an older state
                    }
                }
            }
        });
        return this;
    }

    private boolean recall() {
        // A null resource, a missing property and a failed read all fall back to defaultExpanded.
        IResource r = resource.get();
        try {
            String value = r == null ? null : r.getPersistentProperty(key);
            // parseBoolean reads any stored text other than a case-insensitive "true" as false, so
            // an unexpected value gives a collapsed control rather than the default.
            return value == null ? defaultExpanded : Boolean.parseBoolean(value);
        } catch (CoreException e) {
            return defaultExpanded;
        }
    }
}
