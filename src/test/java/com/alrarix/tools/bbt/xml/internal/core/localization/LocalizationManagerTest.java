/*
 * Checks that LocalizationManager normalizes locale codes to language-REGION form, checks them
 * against its supported locales, validates their syntax, and records an unknown but well-formed
 * code as a custom locale once getLocaleName is called with true.
 */
package com.alrarix.tools.bbt.xml.internal.core.localization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;

class LocalizationManagerTest {

    @Test
    void normalizesValidatesAndRegistersCustomLocales() {
        LocalizationManager manager = new LocalizationManager();
        // The underscore becomes a hyphen and the region is upper-cased, so "en_gb" becomes
        // "en-GB".
        assertEquals("en-GB", manager.normalize("en_gb"));
        assertTrue(manager.getSupportedLocales().containsKey("fr-CA"));
        assertTrue(manager.exists("de_DE"));
        // A well-formed code passes validation even when it is not supported; only bad syntax is
        // an error.
        assertEquals(IStatus.OK, manager.validateLocale("xx_YY").getSeverity());
        assertEquals(IStatus.ERROR, manager.validateLocale("not a locale").getSeverity());

        assertFalse(manager.exists("xx-YY"));
        // The true argument adds the unknown code as a custom locale; before this call it does not
        // exist.
        manager.getLocaleName("xx_yy", true);
        assertTrue(manager.exists("xx-YY"));
        assertTrue(manager.isCustomLocale("xx_YY"));
        assertTrue(manager.getCustomLocales().containsKey("xx-YY"));
        // A supported locale is never recorded as custom, even with the same flag.
        manager.getLocaleName("fr-CA", true);
        assertFalse(manager.isCustomLocale("fr-CA"));
    }
}
