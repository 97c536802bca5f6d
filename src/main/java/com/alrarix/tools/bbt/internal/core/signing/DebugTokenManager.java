/*
 * Lists the debug token files named in the debug tokens preference and reads each one anew on
 * every call, with no cache.
 */
package com.alrarix.tools.bbt.internal.core.signing;

import com.alrarix.tools.bbt.core.signing.IDebugToken;
import com.alrarix.tools.bbt.core.signing.IDebugTokenManager;
import com.alrarix.tools.bbt.internal.core.CorePreferences;
import com.google.common.base.Splitter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;

/**
 * Reads the debug tokens that the core preference {@link CorePreferences#DEBUG_TOKENS} lists, on
 * every call.
 */
public class DebugTokenManager implements IDebugTokenManager {

    @Override
    public List<IDebugToken> getDebugTokens() {
        // Defaults to an empty string with no extra scopes, so an unset preference gives an empty
        // list.
        return getDebugTokens(Platform.getPreferencesService().getString(CorePreferences.QUALIFIER,
                CorePreferences.DEBUG_TOKENS, "", null)); //$NON-NLS-1$
    }

    /** The tokens of the files in the list, separated by {@link File#pathSeparator}. */
    List<IDebugToken> getDebugTokens(String files) {
        List<IDebugToken> result = new ArrayList<>();
        // Splits on the platform's path separator, trims each entry and drops empty ones. Every
        // remaining entry yields a token, even an unreadable one, in list order.
        for (String next : Splitter.on(File.pathSeparatorChar).trimResults().omitEmptyStrings().split(files)) {
            result.add(DebugToken.read(new File(next)));
        }
        return result;
    }
}
