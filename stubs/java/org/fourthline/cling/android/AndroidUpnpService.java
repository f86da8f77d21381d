/*
 * Stand-in for Cling's org.fourthline.cling.android.AndroidUpnpService (Cling is served by no
 * registry). Only what the app calls: the registry of found devices and the control point. The
 * binder of AndroidUpnpServiceImpl implements it.
 */
package org.fourthline.cling.android;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

public interface AndroidUpnpService {

    Registry getRegistry();

    ControlPoint getControlPoint();
}
