/*
 * Runs CastDeviceActivity against a DlnaRenderer listening on loopback, with a Robolectric-built
 * UPnP service wired in for bindService. Each test opens the activity with a URL, a title and a
 * one-item playlist, waits for the renderer to show in the device list and taps it. It then checks
 * the actions the renderer received, the screen state, CastPlaybackService and its notification,
 * or the failure toast and empty-list text. Discovery and control run off the main thread, so
 * every check goes through waitFor.
 */
package sollenia.sollenia.sp.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.net.DatagramSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.cast.CastPlaybackService;
import stubs.server.DlnaRenderer;

@RunWith(RobolectricTestRunner.class)
public class CastDeviceActivityTest {
    private static final String URL = "http://media.example/v/42/1.mp4";
    /**
     * The title mixes an ampersand with non-ASCII text, and the tests require it to reach the
     * renderer and show in the playing label unchanged.
     */
    private static final String TITLE = "猫和老鼠 & 朋友 第1集";

    private DlnaRenderer renderer;
    /**
     * Replaced each time searchAt runs; tearDown destroys whichever instance is current.
     */
    private ServiceController<AndroidUpnpServiceImpl> upnp;
    private CastDeviceActivity activity;

    @Before
    public void setUp() throws Exception {
        renderer = new DlnaRenderer(0);
        // The search is aimed at the renderer's own SSDP port on loopback rather than at the
        // network.
        searchAt(renderer.ssdpPort());
    }

    @After
    public void tearDown() {
        renderer.close();
        upnp.destroy();
        // Cleared so the search address does not carry over into later tests in the same JVM.
        System.clearProperty(AndroidUpnpServiceImpl.SEARCH_ADDRESS_PROPERTY);
    }

    /** Points the UPnP search at 127.0.0.1:port and lets bindService reach the UPnP service, as the OS would. */
    private void searchAt(int port) {
        System.setProperty(AndroidUpnpServiceImpl.SEARCH_ADDRESS_PROPERTY, "127.0.0.1:" + port);
        upnp = Robolectric.buildService(AndroidUpnpServiceImpl.class).create();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                AndroidUpnpServiceImpl.class);
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(intent,
                        new ComponentName(intent.getComponent().getPackageName(), AndroidUpnpServiceImpl.class.getName()),
                        upnp.get().onBind(intent));
    }

    /**
     * Builds the launch intent with a one-entry playlist of url at index 0. A null url is put in
     * both places as it is.
     */
    private void open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                CastDeviceActivity.class)
                .putExtra("VIDEO_URL", url)
                .putExtra("VIDEO_TITLE", TITLE)
                .putStringArrayListExtra("VIDEO_PLAYLIST", new ArrayList<>(Collections.singletonList(url)))
                .putExtra("CURRENT_EPISODE_INDEX", 0);
        activity = Robolectric.buildActivity(CastDeviceActivity.class, intent).setup().get();
    }

    /**
     * Polls up to 500 times. Each round runs 10 ms of main-looper time, so posted callbacks fire,
     * then sleeps 10 ms of real time, so network threads can make progress. That gives a condition
     * about 5 s of wall time before the final check fails with "timed out".
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Returns the renderer's action names in the order it logged them, so whole sequences can be
     * compared.
     */
    private List<String> received() {
        List<String> names = new ArrayList<>();
        for (DlnaRenderer.Action a : renderer.actions()) {
            names.add(a.name);
        }
        return names;
    }

    /** Waits for the renderer in the list and taps it. */
    private void castToRenderer(String url) throws InterruptedException {
        open(url);
        RecyclerView list = activity.findViewById(R.id.recycler_view_cast_devices);
        // Position 0 is bound only once discovery has added the renderer, so the helper waits for
        // it before reading the row.
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("客厅电视 (DLNA stand-in)", ((TextView) row.findViewById(R.id.tv_device_name)).getText().toString());
        row.performClick();
    }

    private void waitUntilShownPlaying() throws InterruptedException {
        TextView info = activity.findViewById(R.id.tv_current_cast_info);
        waitFor(() -> info.getText().toString().equals("正在播放: " + TITLE));
    }

    @Test
    public void tapOnListedRendererSetsUriWithTitleThenPlays() throws Exception {
        castToRenderer(URL);
        // Waiting for two actions before comparing keeps the check from racing the Play request
        // that follows the URI.
        waitFor(() -> received().size() == 2);
        assertEquals(List.of("SetAVTransportURI", "Play"), received());
        DlnaRenderer.Action set = renderer.actions().get(0);
        assertEquals(URL, set.uri);
        assertEquals(TITLE, set.title);
        waitUntilShownPlaying();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_cast_play_pause).getVisibility());
    }

    @Test
    public void playPauseSendsPauseThenPlay() throws Exception {
        castToRenderer(URL);
        waitUntilShownPlaying();
        TextView playPause = activity.findViewById(R.id.btn_cast_play_pause);
        playPause.performClick();
        // After a pause the button offers 播放 and the renderer reports PAUSED_PLAYBACK. The second
        // tap flips the button back to 暂停, so four actions are logged in order.
        waitFor(() -> playPause.getText().toString().equals("播放"));
        assertEquals("PAUSED_PLAYBACK", renderer.transportState());
        playPause.performClick();
        waitFor(() -> playPause.getText().toString().equals("暂停"));
        assertEquals(List.of("SetAVTransportURI", "Play", "Pause", "Play"), received());
    }

    @Test
    public void disconnectSendsStopAndTakesDownTheCastNotification() throws Exception {
        castToRenderer(URL);
        waitUntilShownPlaying();
        // the service the activity started (beside the UPnP service it binds), run as the OS would
        Intent started = new Intent(RuntimeEnvironment.getApplication(), CastPlaybackService.class);
        // The activity must have started CastPlaybackService. filterEquals compares action, data,
        // type, class, package and categories, but not extras.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream().anyMatch(started::filterEquals));
        // Robolectric records the start but does not run the service. The test therefore builds
        // the service and delivers one start command itself (flags 0, start id 1), so its
        // notification is posted.
        ServiceController<CastPlaybackService> service =
                Robolectric.buildService(CastPlaybackService.class, started).create().startCommand(0, 1);
        NotificationManager notifications = service.get().getSystemService(NotificationManager.class);
        assertEquals("投屏播放中...", shadowOf(notifications).getAllNotifications().get(0)
                .extras.getString(Notification.EXTRA_TITLE));

        // Disconnect must send Stop as the last action, hide its own button and stop the service.
        // The notification goes away only once the service is destroyed, which the test does by
        // hand.
        activity.findViewById(R.id.btn_disconnect).performClick();
        waitFor(() -> "STOPPED".equals(renderer.transportState()));
        assertEquals("Stop", received().get(received().size() - 1));
        assertEquals(View.GONE, activity.findViewById(R.id.btn_disconnect).getVisibility());
        assertTrue(started.filterEquals(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()));
        service.destroy(); // as the OS does on stopService
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void rendererRefusingTheUriShowsTheFailure() throws Exception {
        // With a null URL, the toast must begin with the set-URI failure text and carry the
        // renderer's Invalid Args error, and the renderer must log no action.
        castToRenderer(null);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("设置播放地址失败"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Invalid Args"));
        assertTrue(received().isEmpty());
    }

    @Test
    public void emptySearchShowsNoDevicesText() throws Exception {
        // The first service is destroyed, and a new one is aimed at a bound loopback UDP socket
        // that never replies, so the search finds nothing. The try block keeps that socket open
        // until the checks finish.
        upnp.destroy();
        try (DatagramSocket silent = new DatagramSocket(0, java.net.InetAddress.getByName("127.0.0.1"))) {
            searchAt(silent.getLocalPort());
            open(URL);
            View noDevices = activity.findViewById(R.id.tv_no_devices);
            waitFor(() -> noDevices.getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, activity.findViewById(R.id.progress_bar_loading).getVisibility());
        }
    }
}
