/*
 * Describes a target device by its name, screen size and icon size, with sizes in pixels.
 */
package com.alrarix.tools.bbt.core.device;

/**
 * A device an SDK targets: its screen and the size of the application icon it shows.
 */
public interface IDeviceDescriptor {
    /**
     * The name given for the device in the SDK's device list.
     */
    String getName();

    /** Screen width in pixels. */
    int getWidth();

    /** Screen height in pixels. */
    int getHeight();

    /** Icon width in pixels. */
    int getIconWidth();

    /** Icon height in pixels. */
    int getIconHeight();
}
