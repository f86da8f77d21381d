/*
 * Stand-in for Cling's org.fourthline.cling.registry.Registry: the devices the control point has
 * found (one per UDN) and the listeners that hear each one added and removed. Listeners are called
 * on the thread that adds or removes the device (the control point's search thread).
 */
package org.fourthline.cling.registry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fourthline.cling.model.meta.Device;

public class Registry {

    private final List<DefaultRegistryListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();

    public void addListener(DefaultRegistryListener listener) {
        listeners.add(listener);
    }

    /** Adds a device not known yet (by UDN) and tells the listeners; a known one is ignored. */
    public void addDevice(Device device) {
        synchronized (devices) {
            if (devices.containsKey(device.getUdn())) {
                return;
            }
            devices.put(device.getUdn(), device);
        }
        for (DefaultRegistryListener listener : listeners) {
            listener.deviceAdded(this, device);
        }
    }

    public void removeAllDevices() {
        List<Device> removed;
        synchronized (devices) {
            removed = new ArrayList<>(devices.values());
            devices.clear();
        }
        for (Device device : removed) {
            for (DefaultRegistryListener listener : listeners) {
                listener.deviceRemoved(this, device);
            }
        }
    }
}
