package sollenia.sollenia.sp.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.orhanobut.hawk.Hawk;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.database.AppDatabase;
import sollenia.sollenia.sp.player.CustomGSYVideoPlayer;
import stubs.server.StubServer;

/**
 * The player screen on the stand-in API server's data (video 11 "青瓷令": two sources of three
 * episodes, each the server's 3 s sample clip) and the app's database.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    private StubServer server;
    private AppDatabase db;
    private final List<ActivityController<VideoPlayerActivity>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        ApiClient.updateBaseUrl(server.baseUrl());
        db = AppDatabase.getDatabase(RuntimeEnvironment.getApplication());
        onWorker(() -> { db.clearAllTables(); return null; });
        Hawk.deleteAll();
    }

    @After
    public void tearDown() {
        for (ActivityController<VideoPlayerActivity> c : opened) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        GSYVideoManager.releaseAllVideos();
        server.stop();
    }

    // ------------------------------------------------------------------ helpers

    private VideoPlayerActivity open(Intent extras) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class);
        intent.putExtras(extras);
        ActivityController<VideoPlayerActivity> c = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        opened.add(c);
        return c.get();
    }

    private VideoPlayerActivity openPlaying(int videoId) throws Exception {
        VideoPlayerActivity a = open(new Intent().putExtra("video_id", videoId));
        waitPrepared(a);
        return a;
    }

    private static void waitPrepared(VideoPlayerActivity a) throws Exception {
        runUntil(() -> player(a).isInPlayingState() && player(a).getDuration() > 0, 5000);
    }

    private static CustomGSYVideoPlayer player(VideoPlayerActivity a) {
        return a.findViewById(R.id.gsy_player_view);
    }

    /** The address the player was last set up with. */
    private static String playing(GSYVideoPlayer p) throws Exception {
        Field f = GSYVideoPlayer.class.getDeclaredField("mUrl");
        f.setAccessible(true);
        return (String) f.get(p);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Lays out a list and clicks its row at position. */
    private static void clickRow(RecyclerView rv, int position) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, h);
        h.itemView.performClick();
    }

    /** Moves the main looper (and ExoPlayer's clock) forward in small steps. */
    private static void runFor(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
    }

    private static void runUntil(BooleanSupplier done, long maxMs) throws Exception {
        for (long t = 0; t < maxMs && !done.getAsBoolean(); t += 10) {
            runFor(10);
        }
        assertTrue("condition not reached in " + maxMs + " ms", done.getAsBoolean());
    }

    private static <T> T onWorker(Callable<T> work) throws Exception {
        Object[] out = new Object[1];
        Exception[] err = new Exception[1];
        Thread t = new Thread(() -> {
            try {
                out[0] = work.call();
            } catch (Exception e) {
                err[0] = e;
            }
        });
        t.start();
        t.join();
        if (err[0] != null) throw err[0];
        @SuppressWarnings("unchecked") T r = (T) out[0];
        return r;
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void opensWithVideoIdShowingDetailsSourcesAndEpisodes() throws Exception {
        VideoPlayerActivity a = openPlaying(11);
        View root = a.getWindow().getDecorView();
        assertEquals("青瓷令", text(root, R.id.tv_video_title));
        assertEquals("8.2分", text(root, R.id.tv_video_score));
        assertEquals("2024", text(root, R.id.nianfen));
        assertEquals("大陆", text(root, R.id.tv_vod_area));
        assertEquals("更新至第3集", text(root, R.id.tv_video_remarks));
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.recycler_view_play_sources)).getAdapter().getItemCount());
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.recycler_view_episodes)).getAdapter().getItemCount());
        assertEquals(server.baseUrl() + "/media/sample.mp4?vod=11&src=1&ep=1", playing(player(a)));
        assertEquals("青瓷令第01集", player(a).getTitleTextView().getText().toString());
        runUntil(() -> ((android.widget.ImageView) a.findViewById(R.id.iv_video_bg)).getDrawable() != null, 3000);

        // an id the server does not know
        open(new Intent().putExtra("video_id", 999));
        runFor(500);
        assertEquals("视频详情加载失败", ShadowToast.getTextOfLatestToast());
    }
}
