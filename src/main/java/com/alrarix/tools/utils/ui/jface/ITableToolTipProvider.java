package com.alrarix.tools.utils.ui.jface;

/**
 * Provides a tooltip per element and table column.
 */
public interface ITableToolTipProvider {

    /**
     * The tooltip of element in the column, or null for none.
     */
    String getToolTipText(Object element, int columnIndex);
}
