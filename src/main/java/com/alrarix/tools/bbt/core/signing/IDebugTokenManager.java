package com.alrarix.tools.bbt.core.signing;

import com.alrarix.tools.bbt.internal.core.signing.DebugTokenManager;

/**
 * Knows the debug tokens the signing configuration lists.
 */
public interface IDebugTokenManager {
    /** The manager. */
    IDebugTokenManager INSTANCE = new DebugTokenManager();

    /** The tokens listed now, in any state, read afresh. */
    Iterable<? extends IDebugToken> getDebugTokens();
}
