/*
 * Describes an editor toolbar or menu action by its kind, label, tooltip, icon and a project
 * supplier that subclasses read through getProject. A null kind becomes OTHER. Only RUN, DEBUG and
 * EXPORT_RELEASE_BUILD actions that have an icon report themselves as toolbar entries.
 */
package com.alrarix.tools.bbt.xml.ui.sdk;

import com.google.common.base.Supplier;

import java.util.EnumSet;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Base implementation of action descriptors for BlackBerry Tablet XML editor toolbar and menu
 * entries.
 *
 * @see IBlackBerryTabletXMLEditorAction
 */
public abstract class AbstractBlackBerryTabletXMLEditorAction
        implements IBlackBerryTabletXMLEditorAction {

    /**
     * These are the kinds eligible for the toolbar, and isShowInToolbar also requires an icon.
     */
    private static final Set<ActionKind> DEFAULT_TOOLBAR_KINDS = EnumSet.of(ActionKind.RUN,
            ActionKind.DEBUG, ActionKind.EXPORT_RELEASE_BUILD);

    private final ActionKind kind;
    /**
     * The supplier is asked again on every getProject call rather than once at construction.
     */
    private Supplier<IProject> project;
    private String label;
    private String tooltip;
    private ImageDescriptor icon;

    /**
     * Constructors without a kind use OTHER, so actions built this way never report themselves as
     * toolbar entries.
     */
    public AbstractBlackBerryTabletXMLEditorAction(Supplier<IProject> project, String label) {
        this(ActionKind.OTHER, project, label, null);
    }

    public AbstractBlackBerryTabletXMLEditorAction(Supplier<IProject> project, String label, ImageDescriptor icon) {
        this(ActionKind.OTHER, project, label, icon);
    }

    public AbstractBlackBerryTabletXMLEditorAction(ActionKind kind, Supplier<IProject> project, String label) {
        this(kind, project, label, null);
    }

    public AbstractBlackBerryTabletXMLEditorAction(ActionKind kind, Supplier<IProject> project, String label,
            ImageDescriptor icon) {
        // Replacing null with OTHER means kind() never returns null.
        this.kind = (kind == null) ? ActionKind.OTHER : kind;
        this.project = project;
        this.label = label;
        this.icon = icon;
    }

    @Override
    public final ActionKind kind() {
        return kind;
    }

    @Override
    public String getLabel() {
        return label;
    }

    protected void setLabel(String label) {
        this.label = label;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    @Override
    public String getTooltip() {
        return tooltip;
    }

    @Override
    public ImageDescriptor getIcon() {
        return icon;
    }

    @Override
    public boolean isShowInToolbar() {
        // For example, a DEBUG action without an icon returns false, and an OTHER action with an
        // icon also returns false.
        if (DEFAULT_TOOLBAR_KINDS.contains(kind()) && (getIcon() != null)) {
            return true;
        }

        return false;
    }

    /**
     * Retrieve the project for this action.
     *
     * @return the project for this action; never <code>null</code>
     */
    protected IProject getProject() {
        return project.get();
    }

}
