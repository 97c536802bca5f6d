package com.alrarix.tools.bbt.xml.core.localization;

import com.alrarix.tools.bbt.xml.internal.core.localization.LocalizationManager;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;

/**
 * The languages a descriptor may be localized in. Locale codes are language tags with {@code -}
 * separators (e.g. {@code en-GB}); {@code _} is accepted on input.
 */
public interface ILocalizationManager {

    /** The shared manager. */
    ILocalizationManager INSTANCE = new LocalizationManager();

    /** Whether the locale is supported or registered as custom. */
    boolean exists(String locale);

    /** Checks the syntax of a locale code; the message of a non-OK status tells what is wrong. */
    IStatus validateLocale(String locale);

    /** The canonical form of a locale code (e.g. {@code en_gb} gives {@code en-GB}). */
    String normalize(String locale);

    /** The display name of a locale, or its code when it has none. */
    String getLocaleName(String locale);

    /**
     * The display name of a locale, first registering it as custom if {@code register} is set and
     * it is not supported.
     */
    String getLocaleName(String locale, boolean register);

    /** The custom locales registered so far, code to name. */
    Map<String, String> getCustomLocales();

    /** The supported locales, code to name. */
    Map<String, String> getSupportedLocales();

    /** Whether the locale was registered as custom. */
    boolean isCustomLocale(String locale);
}
