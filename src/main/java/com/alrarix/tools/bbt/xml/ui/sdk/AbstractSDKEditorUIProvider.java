/*
 * Editor UI provider base that, unless overridden, returns a new
 * IBlackBerryTabletXMLHelper.NullEditorHelper on each call and ignores the shell provider.
 */
package com.alrarix.tools.bbt.xml.ui.sdk;

import com.alrarix.tools.bbt.ui.sdk.AbstractSDKUIProvider;

import org.eclipse.jface.window.IShellProvider;

public abstract class AbstractSDKEditorUIProvider
        extends AbstractSDKUIProvider
        implements ISDKEditorUIProvider {

    @Override
    public IBlackBerryTabletXMLHelper getBlackBerryTabletXMLHelper(IShellProvider shellProvider) {
        return new IBlackBerryTabletXMLHelper.NullEditorHelper();
    }

}
