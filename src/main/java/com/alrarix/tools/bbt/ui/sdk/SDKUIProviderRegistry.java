/*
 * Hands out one provider instance, made when the registry is created, for every non-null SDK; a
 * null SDK gets null.
 */
package com.alrarix.tools.bbt.ui.sdk;

import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;

/**
 * Gives every SDK the plug-in's provider.
 */
final class SDKUIProviderRegistry implements ISDKUIProviderRegistry {
    private final ISDKUIProvider provider = new com.alrarix.tools.bbt.xml.ui.sdk.BasicSDKEditorUIProvider();

    @Override
    public ISDKUIProvider getProvider(IBlackBerryTabletSDKDescriptor sdk) {
        return sdk == null ? null : provider;
    }
}
