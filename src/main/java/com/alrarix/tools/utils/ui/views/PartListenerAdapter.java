/*
 * Implements every IPartListener callback as an empty method, so a subclass overrides only the
 * part events it needs and ignores the rest.
 */
package com.alrarix.tools.utils.ui.views;

import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;

/**
 * An {@link IPartListener} whose methods do nothing, for subclasses to override.
 */
public class PartListenerAdapter implements IPartListener {

    @Override
    public void partActivated(IWorkbenchPart part) {
    }

    @Override
    public void partBroughtToTop(IWorkbenchPart part) {
    }

    @Override
    public void partClosed(IWorkbenchPart part) {
    }

    @Override
    public void partDeactivated(IWorkbenchPart part) {
    }

    @Override
    public void partOpened(IWorkbenchPart part) {
    }
}
