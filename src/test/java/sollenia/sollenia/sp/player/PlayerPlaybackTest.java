/*
 * Plays a roughly three-second 160-pixel-wide MP4 through the app's CustomGSYVideoPlayer and
 * IjkVideoView under Robolectric, serving it from a JDK HttpServer on a free loopback port. Setup
 * starts the server and a resumed Activity whose content view hosts the players. Tests advance the
 * paused main looper through runFor and runUntil, and they record player callbacks as strings in a
 * list so that both the order and the count of events can be asserted. Teardown releases whatever
 * GSYVideoManager still holds and stops the server, so the next test starts with no media
 * attached.
 */
package sollenia.sollenia.sp.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import sollenia.sollenia.sp.R;

/** The player classes play a short MP4 served from 127.0.0.1 (ExoPlayer under the stand-ins). */
@RunWith(RobolectricTestRunner.class)
public class PlayerPlaybackTest {

    /**
     * The server answers every path, but only /sample.mp4 gets the video bytes.
     */
    private HttpServer server;
    private String base;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // This is a relative path, so it resolves against the working directory, and the test must
        // run from the project root.
        byte[] mp4 = Files.readAllBytes(Paths.get("stubs/server/data/media/sample.mp4"));
        // Port 0 lets the OS pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Any other path gets a 404 with no body, which is what the missing-media test relies
            // on.
            boolean found = exchange.getRequestURI().getPath().equals("/sample.mp4");
            exchange.getResponseHeaders().set("Content-Type", "video/mp4");
            // A length of -1 tells HttpServer there is no body, while a real length lets the
            // player learn the file size up front.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? mp4.length : -1);
            // Closing the body stream ends the exchange, including the 404 case, which writes
            // nothing.
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(mp4);
            }
        });
        server.start();
        // The URL is built from the port actually bound, because port 0 was requested.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // setup() runs create, start and resume, so android.R.id.content exists when players are
        // added.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Releasing the manager's player keeps one test's media from carrying into the next test.
        GSYVideoManager.releaseAllVideos();
        server.stop(0);
    }

    /** Moves the main looper (and ExoPlayer's clock) forward in small steps. */
    private static void runFor(long ms) throws InterruptedException {
        // Each step advances fake time by 10 ms and sleeps 1 ms of real time so the player's own
        // threads can run; a duration that is not a multiple of 10 rounds up, so runFor(15) makes
        // two steps, or 20 ms.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
    }

    /**
     * The budget counts fake milliseconds, so maxMs 5000 means at most 500 steps; the final assert
     * re-checks the condition and fails with the budget in the message.
     */
    private static void runUntil(BooleanSupplier done, long maxMs) throws InterruptedException {
        for (long t = 0; t < maxMs && !done.getAsBoolean(); t += 10) {
            runFor(10);
        }
        assertTrue("condition not reached in " + maxMs + " ms", done.getAsBoolean());
    }

    /**
     * The player is attached to the content view so it has a window and a surface, and four
     * callbacks append "start", "prepared", "complete" or "error".
     */
    private CustomGSYVideoPlayer addPlayer(List<String> events) {
        CustomGSYVideoPlayer player = new CustomGSYVideoPlayer(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(player);
        player.setVideoAllCallBack(new GSYSampleCallBack() {
            @Override
            public void onStartPrepared(String url, Object... objects) {
                events.add("start");
            }

            @Override
            public void onPrepared(String url, Object... objects) {
                events.add("prepared");
            }

            @Override
            public void onAutoComplete(String url, Object... objects) {
                events.add("complete");
            }

            @Override
            public void onPlayError(String url, Object... objects) {
                events.add("error");
            }
        });
        return player;
    }

    @Test
    public void customPlayerPlaysToEndWithSpeedSeekAndFullscreen() throws Exception {
        List<String> events = new ArrayList<>();
        CustomGSYVideoPlayer player = addPlayer(events);
        TextView current = player.findViewById(R.id.current);
        TextView total = player.findViewById(R.id.total);
        player.setUp(base + "/sample.mp4", true, "样片");
        player.startPlayLogic();
        // startPlayLogic fires only onStartPrepared synchronously; preparing is asynchronous, so
        // the loading view is shown and the player is not playing yet.
        assertEquals(List.of("start"), events);
        assertEquals(View.VISIBLE, player.findViewById(R.id.loading).getVisibility());
        assertFalse(player.isInPlayingState());

        runUntil(() -> events.contains("prepared"), 5000);
        assertTrue(player.isInPlayingState());
        assertEquals(View.GONE, player.findViewById(R.id.loading).getVisibility());
        // The duration is checked to within 100 ms of 3000.
        assertEquals(3000, player.getDuration(), 100);
        assertEquals(160, player.getGSYVideoManager().getVideoWidth());
        // This waits for at least one second of media time; the total label formats 3000 ms as
        // mm:ss.
        runUntil(() -> "00:01".equals(current.getText().toString()), 2000);
        assertEquals("00:03", total.getText().toString());
        assertTrue(((SeekBar) player.findViewById(R.id.progress)).getProgress() > 0);

        // pause / resume through the start button
        player.togglePlayPause();
        // Paused, the position may move by less than 100 ms across 300 ms of fake time.
        long paused = player.getCurrentPositionWhenPlaying();
        runFor(300);
        assertEquals(paused, player.getCurrentPositionWhenPlaying(), 100);
        player.togglePlayPause();
        assertTrue(player.isInPlayingState());

        // fullscreen: a second CustomGSYVideoPlayer over the content takes over the media
        player.startWindowFullscreen(activity, true, true);
        GSYVideoPlayer full = player.getFullWindowPlayer();
        assertTrue(full instanceof CustomGSYVideoPlayer);
        assertTrue(player.isIfCurrentIsFullscreen());
        assertSame(activity.findViewById(android.R.id.content), full.getParent());
        assertNotNull(((CustomGSYVideoPlayer) full).getBannerContainer());
        assertTrue(full.isInPlayingState());

        // speed 2x on the full-window player: media time runs twice as fast as the clock
        full.setSpeedPlaying(2f, true);
        // Seeking through the small player moves the media that the full-window player now shows,
        // which the next reads confirm.
        seekAndWait(player, 200);
        long before = full.getCurrentPositionWhenPlaying();
        // At 2x, 500 ms of clock should yield about 1000 ms of media, and the 800–1200 window
        // leaves room for step timing.
        runFor(500);
        long advanced = full.getCurrentPositionWhenPlaying() - before;
        assertTrue("advanced " + advanced, advanced > 800 && advanced < 1200);
        // Going back to 1x keeps the later completion wait at normal speed.
        full.setSpeedPlaying(1f, true);

        // Leaving fullscreen removes the full player from the hierarchy, and the small player
        // keeps playing.
        player.onBackFullscreen();
        assertFalse(player.isIfCurrentIsFullscreen());
        assertEquals(null, full.getParent());
        assertTrue(player.isInPlayingState());

        // seek near the end, then completion
        seekAndWait(player, 2500);
        assertTrue(player.getCurrentPositionWhenPlaying() >= 2500);
        runUntil(() -> events.contains("complete"), 2000);
        // The exact list proves "prepared" fired once, so neither fullscreen nor the seeks
        // re-prepared.
        assertEquals(List.of("start", "prepared", "complete"), events);
        assertFalse(player.isInPlayingState());
        // At completion, the current label shows the full duration.
        assertEquals("00:03", current.getText().toString());
    }

    /**
     * The condition requires both the target position and the playing state, so a seek still in
     * flight does not satisfy it.
     */
    private static void seekAndWait(GSYVideoPlayer player, long position) throws InterruptedException {
        player.seekTo(position);
        runUntil(() -> player.getCurrentPositionWhenPlaying() >= position && player.isInPlayingState(), 2000);
    }

    @Test
    public void customPlayerReportsErrorForMissingMedia() throws Exception {
        List<String> events = new ArrayList<>();
        CustomGSYVideoPlayer player = addPlayer(events);
        player.setUp(base + "/missing.mp4", true, "缺失");
        player.startPlayLogic();
        runUntil(() -> events.contains("error"), 5000);
        assertEquals(List.of("start", "error"), events);
        assertFalse(player.isInPlayingState());
    }

    @Test
    public void ijkVideoViewPlaysToEnd() throws Exception {
        List<String> events = new ArrayList<>();
        IjkVideoView view = new IjkVideoView(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        view.setOnPlayerStateListener(new IjkVideoView.OnPlayerStateListener() {
            @Override public void onPrepared() { events.add("prepared"); }
            @Override public void onPlayingChanged(boolean isPlaying) { events.add("playing " + isPlaying); }
            @Override public void onBufferingStart() { }
            @Override public void onBufferingEnd() { }
            @Override public void onBufferingUpdate(int percent) { }
            @Override public void onRenderingStart() { }
            @Override public void onCompletion() { events.add("completion"); }
            @Override public void onVideoSizeChanged(int width, int height) { events.add(width + "x" + height); }
        });
        // setVideoPath begins preparing at once, which the state check on the next line shows
        // synchronously.
        view.setVideoPath(base + "/sample.mp4");
        assertEquals(IjkVideoView.STATE_PREPARING, view.getCurrentState());

        runUntil(() -> events.contains("prepared"), 5000);
        assertEquals(IjkVideoView.STATE_PLAYING, view.getCurrentState());
        assertTrue(view.isPlaying());
        assertEquals(3000, view.getDuration(), 100);
        runFor(500);
        assertTrue(view.getCurrentPosition() > 0);

        runUntil(() -> events.contains("completion"), 4000);
        // The size event comes before "prepared", and playback starts on its own without a start()
        // call.
        assertEquals(List.of("160x120", "prepared", "playing true", "completion"), events);
        assertEquals(IjkVideoView.STATE_COMPLETED, view.getCurrentState());
        assertFalse(view.isPlaying());

        // a stopped player is not reported playing by start() without a new path
        view.stop();
        // After stop(), start() leaves the view IDLE and adds no listener event.
        view.start();
        assertEquals(IjkVideoView.STATE_IDLE, view.getCurrentState());
        assertEquals("completion", events.get(events.size() - 1));
        view.release();
    }
}
