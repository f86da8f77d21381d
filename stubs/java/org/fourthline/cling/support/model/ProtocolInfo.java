/*
 * Stand-in for Cling's org.fourthline.cling.support.model.ProtocolInfo: a DLNA protocolInfo
 * string (protocol:network:contentFormat:additionalInfo), kept as given.
 */
package org.fourthline.cling.support.model;

public class ProtocolInfo {

    private final String value;

    public ProtocolInfo(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
