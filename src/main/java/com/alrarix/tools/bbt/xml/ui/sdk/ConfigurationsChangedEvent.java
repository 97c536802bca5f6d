package com.alrarix.tools.bbt.xml.ui.sdk;

import java.util.EventObject;

/**
 * An event reporting that there is some change in the contents of a collection of configurations
 * already added to a BlackBerry APP document.
 */
public class ConfigurationsChangedEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public ConfigurationsChangedEvent(IConfigurationsHelper source) {
        super(source);
    }

    @Override
    public IConfigurationsHelper getSource() {
        // The cast holds because the only constructor accepts an IConfigurationsHelper as the
        // source.
        return (IConfigurationsHelper) super.getSource();
    }
}
