/*
 * Stand-in for Cling's org.fourthline.cling.model.meta.Device: a device read from its UPnP
 * description (root device only; embedded devices are not read). Equal devices have the same UDN.
 * The first two type parameters are unused here; they keep the app's Device<?, ?, ?> types.
 */
package org.fourthline.cling.model.meta;

import java.util.List;

import org.fourthline.cling.model.types.UDAServiceType;

public class Device<A, B, C extends Service> {

    private final String udn;
    private final DeviceDetails details;
    private final String displayString;
    private final List<C> services;

    public Device(String udn, DeviceDetails details, String displayString, List<C> services) {
        this.udn = udn;
        this.details = details;
        this.displayString = displayString;
        this.services = services;
    }

    public String getUdn() {
        return udn;
    }

    public DeviceDetails getDetails() {
        return details;
    }

    /** Manufacturer and model name, as the description gives them. */
    public String getDisplayString() {
        return displayString;
    }

    /** The first service of that type (any version), or null. */
    public C findService(UDAServiceType serviceType) {
        for (C service : services) {
            if (serviceType.equals(service.getServiceType())) {
                return service;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Device && udn.equals(((Device) o).udn);
    }

    @Override
    public int hashCode() {
        return udn.hashCode();
    }
}
