/*
 * Binds JFace cell editing of a table to methods that a Dynamic subclass declares, named after
 * each column. forColumn builds one EditingSupport per column on first request and keeps it in an
 * array parallel to the column names. Each support resolves its four MultiMethods on the Dynamic
 * instance when it is built, and invokes them later with that instance as receiver. Names come
 * from DynamicTableLabelProvider.methodName, so the same capitalization rule as the label provider
 * applies.
 */
package com.alrarix.tools.utils.ui.jface;

import com.alrarix.tools.utils.MultiMethod;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;

/**
 * Table cell editing bound to methods by name.
 */
public final class TableEditingSupport {

    /**
     * Not instantiable; only the nested Dynamic type is used.
     */
    private TableEditingSupport() {
    }

    /**
     * Base of an object serving the cell editing of a table through methods named after the
     * columns. For a column "type": canEditType(E), getTypeCellEditor(E), getTypeValue(E) and
     * setTypeValue(E, V), chosen by the runtime classes of the element and value. A column without
     * canEdit... is not editable.
     */
    public static class Dynamic {
        private final TableViewer tableViewer;
        private final String[] columns;
        /**
         * Null until forColumn first asks for that index.
         */
        private final EditingSupport[] supports;

        /**
         * Protected because the editing methods are looked up on the subclass instance, so only a
         * subclass is useful.
         */
        protected Dynamic(TableViewer tableViewer, String[] columns) {
            this.tableViewer = tableViewer;
            this.columns = columns;
            this.supports = new EditingSupport[columns.length];
        }

        public TableViewer getTableViewer() {
            return tableViewer;
        }

        /**
         * The editing support of a column, made once.
         */
        public EditingSupport forColumn(int columnIndex) {
            // Repeated calls for one index return the same support. An index outside the columns
            // throws ArrayIndexOutOfBoundsException.
            if (supports[columnIndex] == null) {
                supports[columnIndex] = new ColumnEditingSupport(columns[columnIndex]);
            }
            return supports[columnIndex];
        }

        private final class ColumnEditingSupport extends EditingSupport {
            private final MultiMethod<Boolean> canEdit;
            private final MultiMethod<CellEditor> cellEditor;
            private final MultiMethod<Object> getValue;
            private final MultiMethod<Object> setValue;

            ColumnEditingSupport(String column) {
                // Uses the enclosing Dynamic's viewer, so every support edits that one table.
                super(tableViewer);
                // The subclass instance, so the lookups below search the subclass's declared
                // methods.
                Object self = Dynamic.this;
                // The empty suffix makes column "type" give "canEditType". setValue below is
                // looked up with two parameters, the others with one.
                canEdit = MultiMethod.on(self, DynamicTableLabelProvider.methodName("canEdit", column, ""), 1); //$NON-NLS-1$ //$NON-NLS-2$
                cellEditor = MultiMethod.on(self, DynamicTableLabelProvider.methodName("get", column, "CellEditor"), 1); //$NON-NLS-1$ //$NON-NLS-2$
                getValue = MultiMethod.on(self, DynamicTableLabelProvider.methodName("get", column, "Value"), 1); //$NON-NLS-1$ //$NON-NLS-2$
                setValue = MultiMethod.on(self, DynamicTableLabelProvider.methodName("set", column, "Value"), 2); //$NON-NLS-1$ //$NON-NLS-2$
            }

            @Override
            protected boolean canEdit(Object element) {
                // A null result, which the type's Javadoc gives for a missing method, counts as
                // not editable rather than failing on unboxing.
                return Boolean.TRUE.equals(canEdit.invoke(Dynamic.this, element));
            }

            @Override
            protected CellEditor getCellEditor(Object element) {
                return cellEditor.invoke(Dynamic.this, element);
            }

            @Override
            protected Object getValue(Object element) {
                return getValue.invoke(Dynamic.this, element);
            }

            @Override
            protected void setValue(Object element, Object value) {
                // Both element and value are passed, so the overload is chosen by the runtime
                // classes of both.
                setValue.invoke(Dynamic.this, element, value);
            }
        }
    }
}
