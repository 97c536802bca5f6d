package com.alrarix.tools.bbt.xml.ui.sdk;

import org.eclipse.jface.viewers.ILabelProvider;

/**
 * An assets helper that also labels asset sources (files, folders) for the assets table.
 */
public interface IAssetsUIHelper extends IAssetsHelper {

    /** Label providers consulted before the default ones; never {@code null}. */
    Iterable<? extends ILabelProvider> getAssetLabelProviders();
}
