package com.alrarix.tools.utils.ui.jface;

import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;

/**
 * Provides the cell editing of table columns.
 */
public interface ITableEditingSupportProvider {

    /**
     * The editing support of the column, or null if it is not editable.
     */
    EditingSupport createEditingSupport(TableViewer tableViewer, int columnIndex);
}
