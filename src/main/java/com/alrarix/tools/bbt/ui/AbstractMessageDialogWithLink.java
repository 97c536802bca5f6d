/*
 * Extends the JFace message dialog with a clickable link below the message; handleLink in the
 * subclass decides what selecting the link does. The dialog shows only an OK button and no title
 * image.
 */
package com.alrarix.tools.bbt.ui;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * A message dialog with an OK button and, under the message, a link that subclasses act on.
 */
public abstract class AbstractMessageDialogWithLink extends MessageDialog {
    private final String linkText;

    /**
     * @param dialogImageType a {@link MessageDialog} kind, such as {@link MessageDialog#INFORMATION}
     * @param linkText the link's text, without {@code <a>} tags
     */
    public AbstractMessageDialogWithLink(Shell parentShell, String dialogTitle, String dialogMessage, int dialogImageType,
            String linkText) {
        // A null title image, one OK label, and 0 as the index of the default button.
        super(parentShell, dialogTitle, null, dialogMessage, dialogImageType, 0, IDialogConstants.OK_LABEL);
        this.linkText = linkText;
    }

    @Override
    protected Control createCustomArea(Composite parent) {
        Link link = new Link(parent, SWT.NONE);
        // Wrapped in a single <a> element, so the whole text is one link.
        link.setText("<a>" + linkText + "</a>"); //$NON-NLS-1$ //$NON-NLS-2$
        // Only widgetSelected is forwarded to handleLink; default selection is ignored.
        link.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::handleLink));
        return link;
    }

    /** The link was selected. */
    protected abstract void handleLink(SelectionEvent event);
}
