/*
 * Stand-in for Cling's org.fourthline.cling.support.avtransport.callback.Stop: the AVTransport
 * action Stop (InstanceID 0), sent by ActionCallback.
 */
package org.fourthline.cling.support.avtransport.callback;

import java.util.LinkedHashMap;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

/**
 * Only the action name is sent here; Cling reads the action from the service description.
 */
public abstract class Stop extends ActionCallback {

    public Stop(Service service) {
        super(new ActionInvocation(service, "Stop", arguments()));
    }

    private static LinkedHashMap<String, String> arguments() {
        LinkedHashMap<String, String> input = new LinkedHashMap<>();
        input.put("InstanceID", "0");
        return input;
    }
}
