/*
 * Stand-in for Cling's org.fourthline.cling.support.avtransport.callback.Pause: the AVTransport
 * action Pause (InstanceID 0), sent by ActionCallback.
 */
package org.fourthline.cling.support.avtransport.callback;

import java.util.LinkedHashMap;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

/**
 * Only the action name is sent here; Cling reads the action from the service description.
 */
public abstract class Pause extends ActionCallback {

    public Pause(Service service) {
        super(new ActionInvocation(service, "Pause", arguments()));
    }

    private static LinkedHashMap<String, String> arguments() {
        LinkedHashMap<String, String> input = new LinkedHashMap<>();
        input.put("InstanceID", "0");
        return input;
    }
}
