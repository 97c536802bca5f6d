package com.alrarix.tools.bbt.xml.ui.sdk;

import com.alrarix.tools.bbt.ui.sdk.ISDKUIProvider;

import org.eclipse.jface.window.IShellProvider;

/**
 * An SDK UI provider that also supplies the descriptor editor's helper.
 */
public interface ISDKEditorUIProvider extends ISDKUIProvider {

    /**
     * Creates the SDK's editor helper, or returns {@code null} for none. It may be called from any
     * thread.
     *
     * @param shellProvider the shell for interactive operations
     */
    IBlackBerryTabletXMLHelper getBlackBerryTabletXMLHelper(IShellProvider shellProvider);
}
