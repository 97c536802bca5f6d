/*
 * Lists the SDK kinds; the kind value in sdk.properties must name one of them exactly.
 */
package com.alrarix.tools.bbt.internal.core.sdk;

import com.alrarix.tools.bbt.core.sdk.ISDKKind;

/**
 * The kinds of SDK, named by the {@code kind} of an SDK's {@code sdk.properties}.
 */
public enum SDKKind implements ISDKKind {
    TABLET
}
