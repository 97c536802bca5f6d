/*
 * Answers which locale codes are known and what they are called. Before every lookup, a code is
 * normalized to a language tag, with underscores taken as hyphens, so "en_us" and "en-US" reach
 * the same entry. Known codes are the JDK's plain-language locales, computed once and cached, plus
 * custom codes registered through getLocaleName(locale, true) and held in a concurrent map.
 */
package com.alrarix.tools.bbt.xml.internal.core.localization;

import com.alrarix.tools.bbt.xml.core.localization.ILocalizationManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.IllformedLocaleException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * Supported locales are those of {@link Locale#getAvailableLocales()} that have a language and
 * no script, variant or extension; names are their display names in the default locale.
 */
public class LocalizationManager implements ILocalizationManager {
    /**
     * Built lazily under the instance lock in getSupportedLocales and read only through that
     * method.
     */
    private Map<String, String> supported;
    private final Map<String, String> custom = new ConcurrentHashMap<String, String>();

    @Override
    public boolean exists(String locale) {
        String code = normalize(locale);
        return getSupportedLocales().containsKey(code) || custom.containsKey(code);
    }

    @Override
    public IStatus validateLocale(String locale) {
        try {
            // Checks well-formedness only, and the builder result is discarded, so a well-formed
            // but unlisted code such as "xx" passes.
            new Locale.Builder().setLanguageTag(locale.replace('_', '-'));
            return Status.OK_STATUS;
        } catch (IllformedLocaleException e) {
            return Status.error(NLS.bind(Messages.LocalizationManager_invalidLocale, locale));
        }
    }

    @Override
    public String normalize(String locale) {
        String tag = locale.replace('_', '-');
        try {
            // A round trip through Locale gives canonical casing: "en_us" becomes "en-us" and then
            // "en-US". Ill-formed input comes back with hyphens but otherwise unchanged.
            return new Locale.Builder().setLanguageTag(tag).build().toLanguageTag();
        } catch (IllformedLocaleException e) {
            return tag;
        }
    }

    @Override
    public String getLocaleName(String locale) {
        String code = normalize(locale);
        String result = getSupportedLocales().get(code);
        if (result == null) {
            result = custom.get(code);
        }
        if (result == null) {
            // Unknown codes still get a name: the display name of the parsed tag, or the code
            // itself when that name is empty.
            result = nameOf(Locale.forLanguageTag(code), code);
        }
        return result;
    }

    @Override
    public String getLocaleName(String locale, boolean register) {
        String code = normalize(locale);
        String result = getLocaleName(code);
        // Supported codes are never registered as custom; registering a code twice puts the same
        // name again.
        if (register && !getSupportedLocales().containsKey(code)) {
            custom.put(code, result);
        }
        return result;
    }

    @Override
    public Map<String, String> getCustomLocales() {
        // A read-only view that reflects later registrations.
        return Collections.unmodifiableMap(custom);
    }

    @Override
    public synchronized Map<String, String> getSupportedLocales() {
        if (supported == null) {
            Map<String, String> result = new HashMap<String, String>();
            for (Locale next : Locale.getAvailableLocales()) {
                // Keeps only locales with a language and no script, variant or extension, such as
                // "en-US", and skips the root locale.
                if (!next.getLanguage().isEmpty() && next.getScript().isEmpty() && next.getVariant().isEmpty()
                        && !next.hasExtensions()) {
                    result.put(next.toLanguageTag(), nameOf(next, next.toLanguageTag()));
                }
            }
            supported = Collections.unmodifiableMap(result);
        }
        return supported;
    }

    @Override
    public boolean isCustomLocale(String locale) {
        return custom.containsKey(normalize(locale));
    }

    private static String nameOf(Locale locale, String code) {
        String result = locale.getDisplayName();
        return result.isEmpty() ? code : result;
    }
}
