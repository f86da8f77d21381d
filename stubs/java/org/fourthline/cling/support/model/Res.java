/*
 * Stand-in for Cling's org.fourthline.cling.support.model.Res: a DIDL-Lite resource (protocol
 * info, size, URI). It only holds the values; nothing here writes DIDL-Lite.
 */
package org.fourthline.cling.support.model;

public class Res {

    private final ProtocolInfo protocolInfo;
    private final Long size;
    private final String value;

    public Res(ProtocolInfo protocolInfo, Long size, String value) {
        this.protocolInfo = protocolInfo;
        this.size = size;
        this.value = value;
    }
}
