/*
 * Supplies the target devices of an SDK, one descriptor per device.
 */
package com.alrarix.tools.bbt.core.device;

import java.util.Collection;

/**
 * Gives the devices of an SDK.
 */
public interface IDeviceDescriptorProvider {
    Collection<? extends IDeviceDescriptor> getDevices();
}
