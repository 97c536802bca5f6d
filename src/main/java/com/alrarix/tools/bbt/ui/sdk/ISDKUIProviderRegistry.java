package com.alrarix.tools.bbt.ui.sdk;

import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;

/**
 * Finds the UI provider of an SDK.
 */
public interface ISDKUIProviderRegistry {
    /** The registry. */
    ISDKUIProviderRegistry INSTANCE = new SDKUIProviderRegistry();

    /** The SDK's UI provider, or null for a null SDK. */
    ISDKUIProvider getProvider(IBlackBerryTabletSDKDescriptor sdk);
}
