package com.alrarix.tools.utils.ui.jface;

/**
 * Provides a tooltip per element.
 */
public interface IToolTipProvider {

    /**
     * The tooltip of element, or null for none.
     */
    String getToolTipText(Object element);
}
