/*
 * Reads every public field of each listed NLS Messages class by reflection. It checks that each
 * message was found in its bundle and takes exactly the arguments the code binds. BOUND gives the
 * argument count for messages that are formatted; all others are bound with none, so a stray
 * placeholder or a missing one fails.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml;

import static java.util.Map.entry;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.stream.IntStream;

import org.eclipse.osgi.util.NLS;
import org.junit.jupiter.api.Test;

class MessagesTest {
    /**
     * Only the classes named here are checked; a new Messages class in the bundle is covered only
     * once it is listed.
     */
    private static final String[] CLASSES = {
        "com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.Messages",
        "com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.actions.Messages",
        "com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms.Messages",
        "com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation.Messages",
        "com.alrarix.tools.bbt.xml.internal.ui.quickfix.Messages",
        "com.alrarix.tools.bbt.xml.internal.ui.util.Messages",
        "com.alrarix.tools.bbt.xml.ui.dialogs.Messages" };

    /** The number of arguments the code binds to each message; other messages get none. */
    private static final Map<String, Integer> BOUND = Map.ofEntries(
        entry("BBTXMLDocumentProvider_saveDlgMsg", 1), entry("BBTXMLDocumentProvider_unsavedChanges", 1),
        entry("AuthorInfoPart_pbdtDetails", 1), entry("EntryPointGeneralPart_catPattern", 2),
        entry("EntryPointLocalizationPart_device_icon_upscale", 1),
        entry("EntryPointLocalizationPart_device_landscape_upscale", 1),
        entry("EntryPointLocalizationPart_device_no_icon", 1),
        entry("EntryPointLocalizationPart_device_no_portrait", 1),
        entry("EntryPointLocalizationPart_device_portrait_upscale", 1),
        entry("EntryPointLocalizationPart_device_no_landscape", 1),
        entry("EntryPointLocalizationPart_imageSupportWarning_desc", 1), entry("GeneralAdvancedPart_targetLabel", 1),
        entry("ProblemsPart_errors", 1), entry("ProblemsPart_oneError", 1), entry("ProblemsPart_warnings", 1),
        entry("ProblemsPart_oneWarning", 1), entry("RelatedSettingsAndActionsPart_absorbFailed", 1),
        entry("RelatedSettingsAndActionsPart_createFailed", 1), entry("RelatedSettingsAndActionsPart_deletePromptMsg", 1),
        entry("RelatedSettingsAndActionsPart_buildNumberConflictMsg", 1),
        entry("RelatedSettingsAndActionsPart_defaultBuildNumberUsedMsg", 2), entry("ProblemDecorator_tooltipCount", 1),
        entry("SWTImageValidator_isDir", 1), entry("SWTImageValidator_notExist", 1),
        entry("AssetsDialog_saveErrDlgMessage", 1), entry("BBTBlockModel_unsavedEditor", 1), entry("BBTBlockModel_noXML", 1));

    @Test
    void everyMessageIsPresentAndTakesItsArguments() throws Exception {
        for (String name : CLASSES) {
            for (Field field : Class.forName(name).getFields()) {
                // Class and field name together identify the failing message in assertion output.
                String key = name + "." + field.getName();
                String value = (String) field.get(null);
                // NLS fills a field whose key is absent from the properties file with a text
                // starting "NLS missing message".
                assertFalse(value.startsWith("NLS missing message"), key);

                // For a count n the arguments are "#0" up to "#n-1"; for example, 2 gives "#0" and
                // "#1". Distinct markers show that each of {0} and {1} was substituted.
                Object[] args = IntStream.range(0, BOUND.getOrDefault(field.getName(), 0)).mapToObj(i -> "#" + i).toArray();
                String bound = NLS.bind(value, args);
                for (Object arg : args) {
                    assertTrue(bound.contains((String) arg), key);
                }
                // A "{" left after binding means a placeholder that was never filled, and
                // "<missing argument>" is what NLS.bind puts for an index beyond the arguments; as
                // a result no message may contain a literal brace either.
                assertFalse(bound.contains("{") || bound.contains("<missing argument>"), key);
            }
        }
    }
}
