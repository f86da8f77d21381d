/*
 * Stand-in for Cling's org.fourthline.cling.model.types.UDAServiceType: a service type of the
 * UPnP Forum namespace (urn:schemas-upnp-org:service:TYPE:VERSION), compared by TYPE only.
 */
package org.fourthline.cling.model.types;

public class UDAServiceType {

    private static final String PREFIX = "urn:schemas-upnp-org:service:";

    private final String type;

    public UDAServiceType(String type) {
        this.type = type;
    }

    /** Parses "urn:schemas-upnp-org:service:TYPE:VERSION"; null for anything else. */
    public static UDAServiceType valueOf(String urn) {
        if (urn == null || !urn.startsWith(PREFIX)) {
            return null;
        }
        String rest = urn.substring(PREFIX.length());
        int colon = rest.indexOf(':');
        return new UDAServiceType(colon < 0 ? rest : rest.substring(0, colon));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UDAServiceType && type.equals(((UDAServiceType) o).type);
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public String toString() {
        return type;
    }
}
