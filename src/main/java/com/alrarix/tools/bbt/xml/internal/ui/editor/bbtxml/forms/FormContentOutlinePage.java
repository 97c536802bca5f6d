/*
 * Provides an outline page that shows another outline page inside a PageBook and forwards the
 * selection methods to whichever page is currently active. setPageActive can be called before or
 * after createControl. If it is called before, the page is only remembered and is shown once the
 * pagebook exists. If it is called after, the page's control is built lazily inside the pagebook.
 * A null page is replaced by a shared NullPage that shows a "no outline" label.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.Page;
import org.eclipse.ui.part.PageBook;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

public class FormContentOutlinePage extends Page implements IContentOutlinePage {

    /**
     * This is null until createControl runs, so setPageActive and setFocus check it before use.
     */
    private PageBook pagebook;
    /**
     * This is the page that selection calls go to. It stays null until the first setPageActive
     * call.
     */
    private IContentOutlinePage currentPage;
    /**
     * This is created on the first request for a null page and reused after that.
     */
    private IContentOutlinePage nullPage;

    @Override
    public void createControl(Composite parent) {
        this.pagebook = new PageBook(parent, SWT.NONE);
        // A page chosen before the control existed is shown now.
        if (this.currentPage != null) {
            setPageActive(this.currentPage);
        }
    }

    @Override
    public Control getControl() {
        return this.pagebook;
    }

    @Override
    public void setFocus() {
        if (this.pagebook != null) {
            this.pagebook.setFocus();
        }
    }

    /**
     * A null argument is replaced by the NullPage. When the pagebook exists, the page's control is
     * built inside it if it was never built or has been disposed, and then it is brought to the
     * front.
     */
    public void setPageActive(IContentOutlinePage page) {
        if (page == null) {
            page = getNullPage();
        }
        this.currentPage = page;
        if (this.pagebook != null) {
            Control control = page.getControl();
            if (control == null || control.isDisposed()) {
                page.createControl(this.pagebook);
                control = page.getControl();
            }
            this.pagebook.showPage(control);
        }
    }

    private IContentOutlinePage getNullPage() {
        if (this.nullPage == null) {
            this.nullPage = new NullPage();
        }
        return this.nullPage;
    }

    @Override
    public ISelection getSelection() {
        if (this.currentPage != null) {
            return this.currentPage.getSelection();
        }
        // Before any page has been set, an empty selection is returned.
        return StructuredSelection.EMPTY;
    }

    @Override
    public void setSelection(ISelection selection) {
        if (this.currentPage != null) {
            this.currentPage.setSelection(selection);
        }
    }

    @Override
    public void addSelectionChangedListener(ISelectionChangedListener listener) {
        // The listener is added only to the page that is current right now. A later setPageActive
        // does not carry it over to the new page.
        if (this.currentPage != null) {
            this.currentPage.addSelectionChangedListener(listener);
        }
    }

    @Override
    public void removeSelectionChangedListener(ISelectionChangedListener listener) {
        if (this.currentPage != null) {
            this.currentPage.removeSelectionChangedListener(listener);
        }
    }

    /**
     * Shows the "no outline" message as a label. Its selection is always empty, and it ignores
     * selection setters and listeners.
     */
    private static class NullPage extends Page implements IContentOutlinePage {
        private Label label;

        public NullPage() {
        }

        @Override
        public void createControl(Composite parent) {
            this.label = new Label(parent, SWT.NONE);
            this.label.setText(Messages.FormContentOutlinePage_noOutline);
        }

        @Override
        public Control getControl() {
            return this.label;
        }

        @Override
        public void setFocus() {
        }

        @Override
        public ISelection getSelection() {
            return StructuredSelection.EMPTY;
        }

        @Override
        public void setSelection(ISelection selection) {
        }

        @Override
        public void addSelectionChangedListener(ISelectionChangedListener listener) {
        }

        @Override
        public void removeSelectionChangedListener(ISelectionChangedListener listener) {
        }
    }
}
