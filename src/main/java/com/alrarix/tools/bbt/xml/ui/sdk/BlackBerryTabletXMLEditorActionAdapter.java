/*
 * Wraps a JFace action as an editor action: the action's text becomes the label once at
 * construction, the tooltip is read from the action on each request, and running delegates to it.
 */
package com.alrarix.tools.bbt.xml.ui.sdk;

import com.google.common.base.Supplier;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IAction;

public class BlackBerryTabletXMLEditorActionAdapter extends AbstractBlackBerryTabletXMLEditorAction {
    
    private final IAction action;
    
    public BlackBerryTabletXMLEditorActionAdapter(Supplier<IProject> project, IAction action) {
        // Without an explicit kind, the adapter is classed as OTHER.
        this(ActionKind.OTHER, project, action);
    }
    
    public BlackBerryTabletXMLEditorActionAdapter(ActionKind kind, Supplier<IProject> project, IAction action) {
        super(kind, project, action.getText());
        this.action = action;
    }

    @Override
    public String getTooltip() {
        return action.getToolTipText();
    }

    @Override
    public void run() {
        action.run();
    }

}
