/*
 * Stand-in for Cling's org.fourthline.cling.model.meta.Service: one service of a device
 * description, with its full type (e.g. urn:schemas-upnp-org:service:AVTransport:1) and its
 * control URL resolved against the description's address. The type parameters are unused here.
 */
package org.fourthline.cling.model.meta;

import java.net.URL;

import org.fourthline.cling.model.types.UDAServiceType;

public class Service<A, B> {

    private final String typeUrn;
    private final URL controlURL;

    public Service(String typeUrn, URL controlURL) {
        this.typeUrn = typeUrn;
        this.controlURL = controlURL;
    }

    public String getTypeUrn() {
        return typeUrn;
    }

    /** The UPnP Forum service type of the URN, or null for another namespace. */
    public UDAServiceType getServiceType() {
        return UDAServiceType.valueOf(typeUrn);
    }

    public URL getControlURL() {
        return controlURL;
    }
}
