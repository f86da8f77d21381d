/*
 * Stand-in for Cling's org.fourthline.cling.support.avtransport.callback.SetAVTransportURI: the
 * AVTransport action SetAVTransportURI (InstanceID 0, CurrentURI, CurrentURIMetaData), sent by
 * ActionCallback.
 */
package org.fourthline.cling.support.avtransport.callback;

import java.util.LinkedHashMap;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

/**
 * Only the action name is sent here; Cling reads the action from the service description.
 */
public abstract class SetAVTransportURI extends ActionCallback {

    public SetAVTransportURI(Service service, String uri, String metadata) {
        super(new ActionInvocation(service, "SetAVTransportURI", arguments(uri, metadata)));
    }

    private static LinkedHashMap<String, String> arguments(String uri, String metadata) {
        LinkedHashMap<String, String> input = new LinkedHashMap<>();
        input.put("InstanceID", "0");
        input.put("CurrentURI", uri);
        input.put("CurrentURIMetaData", metadata);
        return input;
    }
}
