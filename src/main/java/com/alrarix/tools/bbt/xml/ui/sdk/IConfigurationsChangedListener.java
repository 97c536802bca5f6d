/*
 * Receives ConfigurationsChangedEvents from a configurations helper.
 */
package com.alrarix.tools.bbt.xml.ui.sdk;

import java.util.EventListener;

/**
 * Told when the configurations that a configurations helper knows of change. It may be called
 * from any thread.
 */
public interface IConfigurationsChangedListener extends EventListener {

    void projectConfigurationsChanged(ConfigurationsChangedEvent event);
}
