package sollenia.sollenia.sp.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sollenia.sollenia.sp.Activity.CastDeviceActivity;

@RunWith(RobolectricTestRunner.class)
public class CastPlaybackServiceTest {

    @Test
    public void startedServiceKeepsOngoingNotificationOpeningCastScreen() {
        CastPlaybackService service = Robolectric.buildService(CastPlaybackService.class)
                .create().startCommand(0, 1).get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(manager).getNotification(shadowOf(service).getLastForegroundNotificationId()));
        assertEquals(CastDeviceActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
