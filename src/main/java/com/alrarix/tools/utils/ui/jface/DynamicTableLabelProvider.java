/*
 * Turns table column names into calls on a delegate object. Each column getter builds a method
 * name from a prefix, the column name and a suffix, resolves it through MultiMethod against the
 * delegate, and invokes it with the row element. Resolved methods are cached in one map keyed by
 * the full name, which text, image, colour and tooltip lookups all share. The column and heading
 * arrays are indexed by the viewer's column index, and dispose may forward to the delegate before
 * the base class's own dispose.
 */
package com.alrarix.tools.utils.ui.jface;

import com.alrarix.tools.utils.MultiMethod;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * A table label provider calling a delegate's methods by the column names: for a column "iD",
 * getIDText(E), getIDImage(E) and getIDColor(E) (the foreground), chosen by the element's runtime
 * class, plus getToolTipText(E) per element. A missing method gives null.
 */
public final class DynamicTableLabelProvider extends BaseLabelProvider
        implements ITableLabelProvider, ITableColorProvider, IToolTipProvider, ITableColumnDataProvider {

    /**
     * Column names by column index, used both to build method names and as property names; each
     * needs at least one character, since methodName reads its first.
     */
    private final String[] columns;
    /**
     * Headings by column index; an entry may be null, and getHeaderLabel turns it into an empty
     * string.
     */
    private final String[] headings;
    private final Object delegate;
    private final boolean disposeDelegate;
    /**
     * Resolved methods keyed by full method name, such as "getNameText", filled lazily by call.
     */
    private final Map<String, MultiMethod<?>> methods = new HashMap<String, MultiMethod<?>>();

    /**
     * The arrays are kept as given, not copied, so later changes by the caller show in the labels.
     */
    private DynamicTableLabelProvider(String[] columns, String[] headings, Object delegate, boolean disposeDelegate) {
        this.columns = columns;
        this.headings = headings;
        this.delegate = delegate;
        this.disposeDelegate = disposeDelegate;
    }

    /**
     * Labels for the named columns, with their headings, from the delegate; if disposeDelegate, the
     * delegate's no-arg dispose() is called on dispose.
     */
    public static DynamicTableLabelProvider extrinsic(String[] columns, String[] headings, Object delegate, boolean disposeDelegate) {
        return new DynamicTableLabelProvider(columns, headings, delegate, disposeDelegate);
    }

    /**
     * prefix + column with its first character upper-cased + suffix.
     */
    static String methodName(String prefix, String column, String suffix) {
        // Only the first character changes case: ("get", "iD", "Text") gives "getIDText". An empty
        // column name makes charAt(0) throw StringIndexOutOfBoundsException.
        return prefix + Character.toUpperCase(column.charAt(0)) + column.substring(1) + suffix;
    }

    /**
     * The delegate's result is cast to String, so a getXText method returning another type fails
     * here with ClassCastException.
     */
    @Override
    public String getColumnText(Object element, int columnIndex) {
        return (String) call(methodName("get", columns[columnIndex], "Text"), element); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public Image getColumnImage(Object element, int columnIndex) {
        return (Image) call(methodName("get", columns[columnIndex], "Image"), element); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public Color getForeground(Object element, int columnIndex) {
        return (Color) call(methodName("get", columns[columnIndex], "Color"), element); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Always null; no delegate method is consulted for the background.
     */
    @Override
    public Color getBackground(Object element, int columnIndex) {
        return null;
    }

    /**
     * One fixed name for every column, so the tooltip depends on the element only.
     */
    @Override
    public String getToolTipText(Object element) {
        return (String) call("getToolTipText", element); //$NON-NLS-1$
    }

    @Override
    public String getPropertyName(int columnIndex) {
        return columns[columnIndex];
    }

    @Override
    public String getHeaderLabel(int columnIndex) {
        return Strings.nullToEmpty(headings[columnIndex]);
    }

    @Override
    public void dispose() {
        if (disposeDelegate) {
            // Looked up directly with no arguments instead of through call, whose cache holds only
            // one-argument lookups keyed by name.
            MultiMethod.on(delegate, "dispose", 0).invoke(delegate); //$NON-NLS-1$
        }
        super.dispose();
    }

    /**
     * Resolves the one-argument method the first time a name is asked for, then invokes it with
     * the delegate as receiver. For example, the first getColumnText for a column "name" resolves
     * and stores "getNameText", and every later row reuses that entry.
     */
    private Object call(String methodName, Object element) {
        MultiMethod<?> method = methods.get(methodName);
        if (method == null) {
            method = MultiMethod.on(delegate, methodName, 1);
            methods.put(methodName, method);
        }
        return method.invoke(delegate, element);
    }
}
