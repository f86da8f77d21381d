/*
 * Stand-in for Cling's org.fourthline.cling.android.AndroidUpnpServiceImpl: an Android Service
 * whose binder is the AndroidUpnpService. It holds one Registry and one ControlPoint for as long
 * as it lives; on destroy the control point stops and every device is removed from the registry
 * (listeners hear deviceRemoved). It does not listen for SSDP NOTIFY/byebye and serves no local
 * devices.
 *
 * Where the search goes: the UPnP multicast group 239.255.255.250:1900, or the host:port named by
 * the system property "upnp.search.address" (e.g. 127.0.0.1:51900, where the stand-in renderer
 * stubs.server.DlnaRenderer answers).
 */
package org.fourthline.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

public class AndroidUpnpServiceImpl extends Service {

    public static final String SEARCH_ADDRESS_PROPERTY = "upnp.search.address";

    protected Registry registry;
    protected ControlPoint controlPoint;
    protected final Binder binder = new Binder();

    @Override
    public void onCreate() {
        super.onCreate();
        registry = new Registry();
        controlPoint = new ControlPoint(registry, System.getProperty(SEARCH_ADDRESS_PROPERTY));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        controlPoint.shutdown();
        registry.removeAllDevices();
        super.onDestroy();
    }

    protected class Binder extends android.os.Binder implements AndroidUpnpService {

        @Override
        public Registry getRegistry() {
            return registry;
        }

        @Override
        public ControlPoint getControlPoint() {
            return controlPoint;
        }
    }
}
