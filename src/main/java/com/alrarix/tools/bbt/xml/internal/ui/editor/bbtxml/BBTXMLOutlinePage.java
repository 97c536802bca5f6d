/*
 * Shows the parsed descriptor of an IBBTXMLDocument as a tree in the Outline view, and moves the
 * Source editor's selection to the text of the chosen element. The page listens to the document's
 * "appDescriptor" property and to every text change, and both lead to propertyChange, which
 * refreshes the tree later on the display thread. The tree's single root is the descriptor from
 * getAppDescriptor(false), and each node's children are its EMF containment contents. Selection
 * uses the LocationAdapter range attached to an element. dispose must run to detach both listeners
 * that the constructor registers.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml;

import com.alrarix.tools.bbt.appdescriptor.util.LocationAdapter;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation.AppDescriptorSubstitutionLabelProvider;
import com.google.common.collect.Iterables;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

/**
 * The outline of the Source page: the elements of the descriptor as a tree. Selecting one selects its text.
 */
class BBTXMLOutlinePage extends ContentOutlinePage implements PropertyChangeListener, IDocumentListener {

    private final BBTXMLSourceEditor editor;
    private final IBBTXMLDocument doc;
    /**
     * Supplies the kind part of each tree label through the item providers of the global EMF
     * adapter factory registry.
     */
    private final AppDescriptorSubstitutionLabelProvider labels = new AppDescriptorSubstitutionLabelProvider(
            new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE));

    BBTXMLOutlinePage(BBTXMLSourceEditor editor, IBBTXMLDocument doc) {
        this.editor = editor;
        this.doc = doc;
        // Registered here rather than in createControl, so events can arrive before the tree
        // exists; propertyChange checks for a missing control.
        doc.addPropertyChangeListener("appDescriptor", this); //$NON-NLS-1$
        doc.getDocument().addDocumentListener(this);
    }

    @Override
    public void createControl(Composite parent) {
        super.createControl(parent);
        TreeViewer viewer = getTreeViewer();
        viewer.setContentProvider(new ITreeContentProvider() {
            @Override
            public Object[] getElements(Object input) {
                // false forces no parse. A text that does not parse yields null, and the tree is
                // then empty instead of failing.
                EObject app = doc.getAppDescriptor(false);
                return app == null ? new Object[0] : new Object[] { app };
            }

            @Override
            public Object[] getChildren(Object element) {
                return ((EObject) element).eContents().toArray();
            }

            @Override
            public Object getParent(Object element) {
                return ((EObject) element).eContainer();
            }

            @Override
            public boolean hasChildren(Object element) {
                return !((EObject) element).eContents().isEmpty();
            }
        });
        viewer.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                // The element's kind, followed by its first text value, its own class's first, e.g. an asset's
                // path or a configuration's name.
                EObject object = (EObject) element;
                String result = labels.getObjectLabel(object);
                // The class's own attributes come first, so its own set String attribute wins over
                // inherited ones. getEAllAttributes repeats them, which is harmless because only
                // the first match is used.
                for (EAttribute next : Iterables.concat(object.eClass().getEAttributes(),
                        object.eClass().getEAllAttributes())) {
                    // Only set String-typed attributes count, so an element with none shows just
                    // its kind.
                    if (next.getEType().getInstanceClass() == String.class && object.eIsSet(next)) {
                        return result + " " + object.eGet(next); //$NON-NLS-1$
                    }
                }
                return result;
            }
        });
        // The input is the document itself. getElements ignores it and asks for the descriptor, so
        // refresh picks up a newly parsed descriptor without a new setInput.
        viewer.setInput(doc);
        // Level 2 shows the descriptor and its direct children.
        viewer.expandToLevel(2);
    }

    /** Shows a new descriptor after a reparse, and the model's edits after they are written into the text. */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        final Control control = getControl();
        if (control == null || control.isDisposed()) {
            return;
        }
        // The refresh is deferred until the current notification has finished. The disposed check
        // is repeated because the page may close before the runnable runs.
        control.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                if (!control.isDisposed()) {
                    getTreeViewer().refresh();
                    getTreeViewer().expandToLevel(2);
                }
            }
        });
    }

    @Override
    public void documentAboutToBeChanged(DocumentEvent event) {
        // Ignore
    }

    @Override
    public void documentChanged(DocumentEvent event) {
        // Text written from the model posts no reparse, so no "appDescriptor" change tells of it
        propertyChange(null);
    }

    @Override
    public void selectionChanged(SelectionChangedEvent event) {
        super.selectionChanged(event);
        Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
        // An empty selection, or an element without a location adapter, moves nothing.
        LocationAdapter location = element == null ? null : LocationAdapter.get((EObject) element);
        // A range whose text was deleted no longer has a meaningful offset, so it is skipped.
        if (location != null && location.getRange() != null && !location.getRange().isDeleted()) {
            editor.selectAndReveal(location.getRange().getOffset(), location.getRange().getLength());
        }
    }

    @Override
    public void dispose() {
        // Mirrors the constructor's registrations; without this the document would keep notifying
        // a disposed page.
        doc.removePropertyChangeListener("appDescriptor", this); //$NON-NLS-1$
        doc.getDocument().removeDocumentListener(this);
        super.dispose();
    }
}
