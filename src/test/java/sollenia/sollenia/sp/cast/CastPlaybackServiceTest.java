/*
 * Covers two behaviours of CastPlaybackService under Robolectric. First, once started, it runs in
 * the foreground with an ongoing notification that is also posted to the NotificationManager and
 * that opens CastDeviceActivity when tapped. Second, connecting to a device with an AVTransport
 * service reports success while no UPnP service is bound, yet isConnected stays false and pause
 * and resume return without throwing.
 */
package sollenia.sollenia.sp.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.List;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.Service;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sollenia.sollenia.sp.Activity.CastDeviceActivity;

@RunWith(RobolectricTestRunner.class)
public class CastPlaybackServiceTest {

    @Test
    public void startedServiceKeepsOngoingNotificationOpeningCastScreen() {
        // startCommand with flags 0 and start id 1 drives onStartCommand, which is where the
        // foreground notification is expected to be set.
        CastPlaybackService service = Robolectric.buildService(CastPlaybackService.class)
                .create().startCommand(0, 1).get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looking the notification up by the foreground id shows that the same id was also posted
        // through the manager.
        assertNotNull(shadowOf(manager).getNotification(shadowOf(service).getLastForegroundNotificationId()));
        // The content PendingIntent's saved intent must name CastDeviceActivity as its component
        // class.
        assertEquals(CastDeviceActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void commandsWithoutTheUpnpServiceAreNotSent() {
        // Only created, never started, so this instance is not put in the foreground.
        CastPlaybackService service = Robolectric.buildService(CastPlaybackService.class).create().get();
        // A minimal device whose only service has the AVTransport:1 type, which is enough for
        // connectToDevice to accept it.
        Device<?, ?, ?> tv = new Device<>("uuid:tv", new DeviceDetails("TV"), "TV",
                List.of(new Service<>("urn:schemas-upnp-org:service:AVTransport:1", null)));
        // connectToDevice returning true alone does not mean commands can be sent; isConnected is
        // the check that shows that.
        assertTrue(service.connectToDevice(tv));
        // no UPnP service is bound, so there is nothing to send the commands through
        assertFalse(service.isConnected());
        // pause and resume are called only to show that they return without throwing when there is
        // nothing to send them through.
        service.pause();
        service.resume();
    }
}
