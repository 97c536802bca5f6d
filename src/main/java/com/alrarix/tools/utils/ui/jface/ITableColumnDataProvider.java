package com.alrarix.tools.utils.ui.jface;

/**
 * Describes the columns of a table.
 */
public interface ITableColumnDataProvider {

    /**
     * The column's property name for the viewer's column properties.
     */
    String getPropertyName(int columnIndex);

    /**
     * The column's header text; never null.
     */
    String getHeaderLabel(int columnIndex);
}
