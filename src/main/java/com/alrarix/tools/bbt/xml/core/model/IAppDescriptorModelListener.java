/*
 * Callback interface through which model references report load, reload and dirty-state events.
 */
package com.alrarix.tools.bbt.xml.core.model;

import java.util.EventListener;

/**
 * Told when a descriptor model is (re)loaded or its dirty state changes.
 */
public interface IAppDescriptorModelListener extends EventListener {

    void appDescriptorModelChanged(AppDescriptorModelEvent event);
}
