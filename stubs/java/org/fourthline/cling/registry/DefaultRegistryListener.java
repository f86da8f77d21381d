/*
 * Stand-in for Cling's org.fourthline.cling.registry.DefaultRegistryListener: a listener of the
 * Registry whose methods do nothing until overridden.
 */
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.Device;

public class DefaultRegistryListener {

    public void deviceAdded(Registry registry, Device device) {
    }

    public void deviceRemoved(Registry registry, Device device) {
    }
}
