/*
 * Stand-in for Cling's org.fourthline.cling.model.action.ActionInvocation: one action of a
 * service with its input arguments in the order they are sent.
 */
package org.fourthline.cling.model.action;

import java.util.LinkedHashMap;

import org.fourthline.cling.model.meta.Service;

public class ActionInvocation {

    private final Service service;
    private final String actionName;
    private final LinkedHashMap<String, String> input;

    public ActionInvocation(Service service, String actionName, LinkedHashMap<String, String> input) {
        this.service = service;
        this.actionName = actionName;
        this.input = input;
    }

    public Service getService() {
        return service;
    }

    public String getActionName() {
        return actionName;
    }

    public LinkedHashMap<String, String> getInput() {
        return input;
    }
}
