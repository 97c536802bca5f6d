/*
 * Lets the user pick the workspace's SDK folder and debug token files in SWT dialogs and writes
 * the choices into the core plug-in's instance-scope preferences. A folder is stored only if the
 * SDK registry recognizes it as an SDK. Both methods go through one helper that puts the value and
 * flushes the node right away, so the choice persists without a later save.
 */
package com.alrarix.tools.bbt.ui.sdk;

import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.internal.core.CorePreferences;
import com.alrarix.tools.bbt.internal.core.sdk.SDKRegistry;
import com.google.common.base.Joiner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Base of SDK UI providers: the configuration UIs choose the workspace's SDK folder and debug
 * token files, and store them in the core's preferences.
 */
public abstract class AbstractSDKUIProvider extends PlatformObject implements ISDKUIProvider {

    /** Chooses the SDK folder in a directory dialog, which always blocks. */
    @Override
    public void openSDKConfigurationUI(Shell shell, boolean blockOnOpen) {
        DirectoryDialog dialog = new DirectoryDialog(shell);
        dialog.setText(Messages.AbstractSDKUIProvider_sdkTitle);
        dialog.setMessage(Messages.AbstractSDKUIProvider_sdkMessage);
        // The dialog opens on the stored SDK location; with no stored value, null is passed as the
        // filter path.
        dialog.setFilterPath(Platform.getPreferencesService().getString(CorePreferences.QUALIFIER,
                CorePreferences.SDK_LOCATION, null, null));
        String location = dialog.open();
        // A null location means the dialog was cancelled, and nothing happens. A folder that the
        // registry maps to no SDK is refused, and the stored location stays as it was.
        if (location != null && ((SDKRegistry) IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE).getSDK(location) == null) {
            MessageDialog.openError(shell, Messages.AbstractSDKUIProvider_sdkTitle,
                    NLS.bind(Messages.AbstractSDKUIProvider_notSDK, location));
        } else if (location != null) {
            store(CorePreferences.SDK_LOCATION, location);
        }
    }

    /** Chooses the debug token files in a file dialog; they replace the listed ones. */
    @Override
    public void openSigningConfigurationUI(Shell shell) {
        FileDialog dialog = new FileDialog(shell, SWT.OPEN | SWT.MULTI);
        dialog.setText(Messages.AbstractSDKUIProvider_tokensTitle);
        dialog.setFilterExtensions(new String[] { "*.bar", "*.*" }); //$NON-NLS-1$ //$NON-NLS-2$
        if (dialog.open() != null) {
            List<String> files = new ArrayList<>();
            for (String next : dialog.getFileNames()) {
                // getFileNames gives bare names relative to the folder the dialog ended in, so
                // each name is joined with getFilterPath. For example, folder /tokens with a.bar
                // and b.bar gives /tokens/a.bar and /tokens/b.bar.
                files.add(new File(dialog.getFilterPath(), next).getPath());
            }
            store(CorePreferences.DEBUG_TOKENS, Joiner.on(File.pathSeparatorChar).join(files));
        }
    }

    private static void store(String key, String value) {
        IEclipsePreferences node = InstanceScope.INSTANCE.getNode(CorePreferences.QUALIFIER);
        node.put(key, value);
        try {
            // If the flush fails, the error is only logged, and the value stays in the in-memory
            // node.
            node.flush();
        } catch (BackingStoreException e) {
            ILog.of(AbstractSDKUIProvider.class).error(e.getMessage(), e);
        }
    }
}
