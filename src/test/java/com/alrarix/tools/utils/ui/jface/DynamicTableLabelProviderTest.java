/*
 * Tests a table label provider that calls delegate methods named get plus column id plus Text. The
 * overload is chosen by the element's runtime type. Tooltips come from getToolTipText and dispose
 * is forwarded; header labels come from the given array, with null shown as an empty string.
 */
package com.alrarix.tools.utils.ui.jface;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DynamicTableLabelProviderTest {

    private static class Item {
        final String id;

        Item(String id) {
            this.id = id;
        }
    }

    private static final class SpecialItem extends Item {
        SpecialItem(String id) {
            super(id);
        }
    }

    private static class Labels {
        boolean disposed;

        public String getIDText(Item item) {
            return "id " + item.id;
        }

        public String getNameText(Item item) {
            return "item";
        }

        public String getNameText(SpecialItem item) {
            return "special";
        }

        public String getToolTipText(Item item) {
            return "tip " + item.id;
        }

        public void dispose() {
            disposed = true;
        }
    }

    @Test
    void callsDelegateMethodsNamedAfterColumns() {
        Labels labels = new Labels();
        DynamicTableLabelProvider provider = DynamicTableLabelProvider.extrinsic(
                new String[] { "iD", "name" }, new String[] { "ID", null }, labels, true);
        // Column id "iD" maps to getIDText, so only the first letter is upper-cased.
        assertEquals("id 1", provider.getColumnText(new SpecialItem("1"), 0));
        assertEquals("item", provider.getColumnText(new Item("2"), 1));
        // A SpecialItem picks the more specific getNameText overload; a plain Item gets the
        // general one.
        assertEquals("special", provider.getColumnText(new SpecialItem("3"), 1));
        assertEquals("tip 4", provider.getToolTipText(new Item("4")));
        // The delegate has no image method, so the image is null.
        assertNull(provider.getColumnImage(new Item("5"), 0));
        // A String fits no delegate overload, so the text is null.
        assertNull(provider.getColumnText("not an item", 0));
        // A null header entry is shown as an empty string.
        assertEquals("", provider.getHeaderLabel(1));
        // Disposing the provider calls dispose on the delegate.
        provider.dispose();
        assertTrue(labels.disposed);
    }
}
