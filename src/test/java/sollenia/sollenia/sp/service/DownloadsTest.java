/*
 * Drives downloads of the StubServer's media through VideoDownloadManager, DownloadService, the
 * Room DAO and DownloadManageActivity, and also checks the service's notification and manifest
 * entries. Each test starts a fresh server, a fresh manager singleton and empty tables. Static
 * helpers share the static fields: pumpUntil hands queued startService intents to a single
 * ServiceController before idling the main looper, while idleUntil only idles. Downloads cannot
 * proceed until giveValidatedNetwork announces a network. Results are read back from the DAO
 * through onWorker.
 */
package sollenia.sollenia.sp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadProgress;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import sollenia.sollenia.sp.Activity.DownloadManageActivity;
import sollenia.sollenia.sp.Activity.VideoPlayerActivity;
import sollenia.sollenia.sp.Activity.VideoPlayerActivityTest;
import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.dao.DownloadTaskDao;
import sollenia.sollenia.sp.database.AppDatabase;
import sollenia.sollenia.sp.download.VideoDownloadManager;
import sollenia.sollenia.sp.model.DownloadTask;
import sollenia.sollenia.sp.model.PlayHistory;
import stubs.server.StubServer;

/**
 * Downloads of the stub server's media file through VideoDownloadManager and DownloadService.
 * The test plays Android's part: it hands each startService intent to the one service instance
 * and gives the host a validated network, as a phone has.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * These fields are static because the static helpers below read and write them.
     */
    static StubServer server;
    static Application app;
    static DownloadTaskDao dao;
    static ServiceController<DownloadService> service;
    /**
     * This counts startCommand calls and is pre-incremented, so the first start id is 1.
     */
    static int startId;

    @Before
    public void setUp() throws Exception {
        // Task URLs are built from this server's baseUrl, so they change with each test.
        server = StubServer.start(0);
        app = RuntimeEnvironment.getApplication();
        // Clearing the controller makes deliverServiceIntents build a new service for this test.
        service = null;
        startId = 0;
        // each test gets its own manager: Robolectric ends the previous test's threads
        com.google.android.exoplayer2.offline.DownloadService.clearDownloadManagerHelpers();
        // Nulling the private static singleton makes getInstance build a new manager on the next
        // call.
        Field instance = VideoDownloadManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppDatabase db = AppDatabase.getDatabase(app);
        dao = db.downloadTaskDao();
        // The tables are cleared on a worker thread because Room refuses the main thread; this
        // removes rows left by earlier tests.
        onWorker(() -> {
            db.clearAllTables();
            return null;
        });
    }

    @After
    public void tearDown() {
        VideoDownloadManager.getInstance(app).release();
        server.stop();
    }

    @Test
    public void startedDownloadRunsThroughTheServiceAndEndsCompletedWithItsSize() throws Exception {
        // The network comes first, so the download can start as soon as the service receives it.
        giveValidatedNetwork();
        VideoDownloadManager manager = VideoDownloadManager.getInstance(app);
        List<Integer> states = new ArrayList<>();
        manager.addListener(new VideoDownloadManager.DownloadListener() {
            @Override
            public void onDownloadProgress(DownloadTask task, int progress, long downloaded, long total) {
            }

            @Override
            public void onDownloadStateChanged(DownloadTask task, int newState) {
                states.add(newState);
            }

            @Override
            public void onDownloadError(DownloadTask task, String errorMessage) {
                // Any error report fails the test from whichever thread calls the listener.
                throw new AssertionError(errorMessage);
            }
        });

        manager.startDownload(task(1, 0, "第1集"));
        // pumpUntil delivers the manager's startService intent, so the service and download
        // actually run.
        pumpUntil(() -> states.contains(3));

        DownloadTask row = onWorker(() -> dao.getTaskByVideoAndEpisode(1, 0));
        assertEquals(3, row.getStatus());
        assertEquals(100, row.getProgress());
        // The stored total equals the file's size on disk.
        assertEquals(Files.size(Paths.get("stubs/server/data/media/sample.mp4")), row.getTotalBytes());
        assertTrue(row.getCompleteTime() > 0);
        assertEquals(Download.STATE_COMPLETED, manager.getDownload(row.getContentId()).state);
        assertEquals(1, (int) states.get(0));

        // the service ran in the foreground with its ongoing notification opening the downloads screen
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("视频下载中", shown.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(DownloadManageActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void runningDownloadKeepsStoringAndReportingItsProgress() throws Exception {
        // a server that sends half of a 2000-byte file when let, then holds the connection
        CountDownLatch send = new CountDownLatch(1);
        CountDownLatch hold = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            // The 2000-byte length is declared before any body, and the flush pushes the headers
            // out.
            exchange.sendResponseHeaders(200, 2000);
            exchange.getResponseBody().flush();
            try {
                send.await();
                exchange.getResponseBody().write(new byte[1000]);
                exchange.getResponseBody().flush();
                hold.await();
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        slow.start();
        try {
            giveValidatedNetwork();
            VideoDownloadManager manager = VideoDownloadManager.getInstance(app);
            List<String> reported = new ArrayList<>();
            manager.addListener(new VideoDownloadManager.DownloadListener() {
                @Override
                public void onDownloadProgress(DownloadTask task, int progress, long downloaded, long total) {
                    reported.add(downloaded + "/" + total);
                }

                @Override
                public void onDownloadStateChanged(DownloadTask task, int newState) {
                }

                @Override
                public void onDownloadError(DownloadTask task, String errorMessage) {
                }
            });
            DownloadTask task = task(1, 0, "第1集");
            // This points the task at the slow server in place of the stub media.
            task.setDownloadUrl("http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.mp4");
            manager.startDownload(task);
            // the length is known before any data comes; then half of it arrives
            pumpUntil(() -> reported.contains("0/2000"));
            send.countDown();
            pumpUntil(() -> reported.contains("1000/2000"));
            DownloadTask row = onWorker(() -> dao.getTaskByVideoAndEpisode(1, 0));
            // 1000 of 2000 bytes is stored as progress 50.
            assertEquals(50, row.getProgress());
            assertEquals(1000, row.getDownloadedBytes());
        } finally {
            // Releasing both latches lets the handler thread finish even if an assert failed,
            // before the server stops.
            send.countDown();
            hold.countDown();
            slow.stop(0);
        }
    }

    @Test
    public void downloadsScreenPausesResumesRetriesCancelsThenPlaysAndDeletesCompletedOnes() throws Exception {
        VideoDownloadManager manager = VideoDownloadManager.getInstance(app);
        // two tasks the manager left failed earlier
        for (int videoId : new int[]{2, 3}) {
            DownloadTask failed = task(videoId, 0, "第1集");
            failed.setStatus(4);
            onWorker(() -> dao.insert(failed));
        }
        manager.startDownload(task(1, 0, "第1集"));
        manager.startDownload(task(1, 1, "第2集"));
        // idleUntil does not deliver intents, so the service has not started either download yet.
        idleUntil(() -> shadowOf(app).peekNextStartedService() != null);

        DownloadManageActivity activity = Robolectric.buildActivity(DownloadManageActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view_downloads);
        // Four rows appear: the two started episodes and the two failed ones.
        idleUntil(() -> list.getAdapter().getItemCount() == 4);
        assertEquals("下载中 0%", text(row(list, "视频1第1集"), R.id.tv_status));
        assertEquals("重试", text(row(list, "视频2第1集"), R.id.btn_pause_resume));

        // pause: the service stops it (no network yet, nothing moves)
        row(list, "视频1第1集").findViewById(R.id.btn_pause_resume).performClick();
        pumpUntil(() -> "已暂停".equals(text(row(list, "视频1第1集"), R.id.tv_status)));
        assertEquals("继续", text(row(list, "视频1第1集"), R.id.btn_pause_resume));
        assertEquals("等待中", text(row(list, "视频1第2集"), R.id.tv_status));

        // with the network the waiting one completes; the paused one stays until resumed
        giveValidatedNetwork();
        // The count drops to 3 when the waiting episode completes and leaves the active list.
        pumpUntil(() -> list.getAdapter().getItemCount() == 3);
        // The paused download is held by ExoPlayer as STATE_STOPPED, not removed.
        assertEquals(Download.STATE_STOPPED, manager.getDownload(DownloadTask.generateContentId(1, 0)).state);
        row(list, "视频1第1集").findViewById(R.id.btn_pause_resume).performClick();
        pumpUntil(() -> list.getAdapter().getItemCount() == 2);
        // Retrying a failed row downloads it to completion, leaving only video 3.
        row(list, "视频2第1集").findViewById(R.id.btn_pause_resume).performClick();
        pumpUntil(() -> list.getAdapter().getItemCount() == 1);

        // cancel asks first
        row(list, "视频3第1集").findViewById(R.id.btn_cancel).performClick();
        confirm("确定");
        pumpUntil(() -> activity.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
        assertEquals("暂无下载任务", text(activity.getWindow().getDecorView(), R.id.tv_empty));
        assertNull(onWorker(() -> dao.getTaskByVideoAndEpisode(3, 0)));
        // The three completed rows are video 1 episodes 0 and 1 and video 2 episode 0.
        assertEquals(3, onWorker(() -> dao.getCompletedTasks()).size());
        // Draining pending intents here means the null check below sees only what the next
        // startDownload issues.
        deliverServiceIntents();

        // a completed episode is not downloaded again
        manager.startDownload(task(1, 0, "第1集"));
        idleUntil(() -> ShadowToast.getTextOfLatestToast().contains("已下载完成"));
        assertNull(shadowOf(app).peekNextStartedService());

        // completed tab: plays the downloaded copy, deletes one, then all, each after confirming
        activity.findViewById(R.id.tab_completed).performClick();
        idleUntil(() -> list.getChildCount() == 3);
        View first = row(list, "视频1第2集");
        // The file size is formatted in kilobytes.
        assertTrue(text(first, R.id.tv_file_size).endsWith("KB"));
        first.performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getBooleanExtra("from_download", false));
        assertEquals(server.baseUrl() + "/media/sample.mp4", play.getStringExtra("download_url"));
        assertEquals(1, play.getIntExtra("episode_index", -1));
        // the player (video 1 is the server's 长河落日: 正片, 花絮) keeps that file and episode,
        // not the history's episode
        onWorker(() -> {
            // A history row for video 1 is stored so the player has a history to prefer over the
            // intent's episode.
            AppDatabase.getDatabase(app).playHistoryDao().insert(new PlayHistory(1, "长河落日", "", "高清线路", 0, 1000));
            return null;
        });
        // The player fetches video details from the stub server.
        ApiClient.updateBaseUrl(server.baseUrl());
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup();
        RecyclerView episodes = player.get().findViewById(R.id.recycler_view_episodes);
        // The episode list's adapter is set once those details have loaded.
        idleUntil(() -> episodes.getAdapter() != null);
        GSYVideoPlayer view = player.get().findViewById(R.id.gsy_player_view);
        assertEquals("长河落日花絮", view.getTitleTextView().getText().toString());
        idleUntil(view::isInPlayingState);
        assertEquals(play.getStringExtra("download_url"), VideoPlayerActivityTest.playing(view));
        // The player activity is torn down so its playback ends before the list is used again.
        player.pause().stop().destroy();

        row(list, "视频1第2集").findViewById(R.id.btn_delete).performClick();
        confirm("删除");
        // This waits until the ExoPlayer download index has dropped the deleted content.
        pumpUntil(() -> manager.getDownload(DownloadTask.generateContentId(1, 1)) == null);
        assertEquals(2, list.getAdapter().getItemCount());
        assertNull(onWorker(() -> dao.getTaskByVideoAndEpisode(1, 1)));

        activity.findViewById(R.id.btn_clear_all).performClick();
        confirm("清空");
        // Clear-all must remove both remaining downloads from ExoPlayer and all rows from the DAO.
        pumpUntil(() -> manager.getDownload(DownloadTask.generateContentId(2, 0)) == null
                && manager.getDownload(DownloadTask.generateContentId(1, 0)) == null);
        assertEquals("暂无已完成的下载", text(activity.getWindow().getDecorView(), R.id.tv_empty));
        assertTrue(onWorker(() -> dao.getAllTasks()).isEmpty());
    }

    @Test
    public void notificationCountsActiveDownloadsWithTheirAveragePercent() {
        // The service is only created, not started, because getForegroundNotification is called
        // directly.
        DownloadService downloadService = Robolectric.buildService(DownloadService.class).create().get();
        // Only the two downloading items count toward "2", and the expected 50 matches truncating
        // 30.9 and 71.4 to 30 and 71 and then integer-dividing 101 by 2; the queued item is left
        // out.
        Notification n = downloadService.getForegroundNotification(Arrays.asList(
                download("a", Download.STATE_DOWNLOADING, 30.9f),
                download("b", Download.STATE_DOWNLOADING, 71.4f),
                download("c", Download.STATE_QUEUED, 0f)), 0);
        assertEquals("2个任务下载中 50%", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(50, n.extras.getInt(Notification.EXTRA_PROGRESS));
    }

    @Test
    public void manifestDeclaresWhatTheDownloadServiceNeeds() throws Exception {
        // These entries let ExoPlayer restart the service, run it as a dataSync foreground service
        // and schedule it through JobScheduler.
        PackageManager pm = app.getPackageManager();
        List<ResolveInfo> restart = pm.queryIntentServices(
                new Intent("com.google.android.exoplayer.downloadService.action.RESTART").setPackage(app.getPackageName()), 0);
        assertEquals(DownloadService.class.getName(), restart.get(0).serviceInfo.name);
        ServiceInfo download = pm.getServiceInfo(new ComponentName(app, DownloadService.class), 0);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, download.getForegroundServiceType());
        ServiceInfo job = pm.getServiceInfo(new ComponentName(app,
                "com.google.android.exoplayer2.scheduler.PlatformScheduler$PlatformSchedulerService"), 0);
        assertEquals("android.permission.BIND_JOB_SERVICE", job.permission);
        List<String> permissions = Arrays.asList(pm.getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        assertTrue(permissions.containsAll(Arrays.asList("android.permission.FOREGROUND_SERVICE",
                "android.permission.FOREGROUND_SERVICE_DATA_SYNC", "android.permission.WAKE_LOCK",
                "android.permission.RECEIVE_BOOT_COMPLETED")));
    }

    // ---- helpers ----

    private static View row(RecyclerView list, String videoAndEpisode) {
        // Measuring and laying out at 1080x4000 makes the RecyclerView bind child views before the
        // search; when no row matches, null is returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if ((text(child, R.id.tv_video_name) + text(child, R.id.tv_episode_name)).equals(videoAndEpisode)) {
                return child;
            }
        }
        return null;
    }

    private static String text(View parent, int id) {
        // A null parent yields null, so a missing row fails the equality check in the caller
        // rather than throwing.
        return parent == null ? null : ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void confirm(String button) {
        // The latest dialog must be an androidx AlertDialog, and its positive label is checked
        // before clicking.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(button, positive.getText().toString());
        positive.performClick();
    }

    /** Runs the main looper (and the app's worker threads) without handing intents to the service. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The limit is 20 seconds of wall-clock time, not fake looper time.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The real sleep lets Room and download threads make progress between looper steps.
            Thread.sleep(5);
        }
    }

    /**
     * A task with video name "视频" plus id matches the row lookups by name, and its contentId comes
     * from the video id and episode index.
     */
    static DownloadTask task(int videoId, int episodeIndex, String episodeName) {
        DownloadTask task = new DownloadTask();
        task.setVideoId(videoId);
        task.setVideoName("视频" + videoId);
        task.setEpisodeName(episodeName);
        task.setEpisodeIndex(episodeIndex);
        task.setDownloadUrl(server.baseUrl() + "/media/sample.mp4");
        task.setCoverImage("");
        task.setStatus(0);
        task.setCreateTime(System.currentTimeMillis());
        task.setContentId(DownloadTask.generateContentId(videoId, episodeIndex));
        return task;
    }

    /**
     * Only state and percentDownloaded feed the notification; the other values are fixed.
     */
    private static Download download(String id, int state, float percent) {
        DownloadProgress progress = new DownloadProgress();
        progress.percentDownloaded = percent;
        return new Download(new DownloadRequest.Builder(id, Uri.parse("http://h/" + id)).build(),
                state, 0, 0, 1000, 0, Download.FAILURE_REASON_NONE, progress);
    }

    /** The host's validated network, announced to whoever listens for it. */
    static void giveValidatedNetwork() {
        // Capabilities are set first, then each registered callback is told; the list is copied so
        // callbacks that register or unregister during the loop do not disturb it.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Network network = cm.getActiveNetwork();
        shadowOf(cm).setNetworkCapabilities(network, caps);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            callback.onCapabilitiesChanged(network, caps);
        }
    }

    /** Android's part: each startService intent reaches the one DownloadService. */
    static void deliverServiceIntents() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The first intent creates the single service, and every later intent goes to that
            // same instance through startCommand.
            if (service == null) {
                service = Robolectric.buildService(DownloadService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    static void pumpUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Intents issued during the previous round reach the service before time moves on.
            deliverServiceIntents();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    /** Room refuses the main thread, as on a phone. */
    static <T> T onWorker(Callable<T> work) throws Exception {
        // get() blocks until the work finishes and rethrows its failure wrapped in an
        // ExecutionException.
        return Executors.newSingleThreadExecutor().submit(work).get();
    }
}
