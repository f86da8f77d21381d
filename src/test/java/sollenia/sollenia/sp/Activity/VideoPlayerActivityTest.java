/*
 * Robolectric tests cover VideoPlayerActivity against a StubServer, with the database and Hawk
 * storage emptied before each test. Activities are opened through open(), which records each
 * controller so tearDown can destroy any still alive, release GSYVideoManager's players and stop
 * the server. Most tests first wait until the player is prepared, then act through views, player
 * buttons and dialogs. runUntil advances the main looper in 10 ms steps with 1 ms real sleeps
 * until a condition holds. playing() reads the player's private mUrl by reflection, and episode()
 * builds the address expected for a source and episode. Database reads and writes go through
 * onWorker on a separate thread.
 */
package sollenia.sollenia.sp.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.ad.AdManager;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.database.AppDatabase;
import sollenia.sollenia.sp.download.VideoDownloadManager;
import sollenia.sollenia.sp.model.DownloadTask;
import sollenia.sollenia.sp.model.PlayHistory;
import sollenia.sollenia.sp.player.CustomGSYVideoPlayer;
import sollenia.sollenia.sp.service.DownloadService;
import stubs.server.StubServer;

/**
 * The player screen on the stand-in API server's data (video 11 "青瓷令": two sources of three
 * episodes, each the server's 3 s sample clip) and the app's database.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    private StubServer server;
    private AppDatabase db;
    /**
     * Every controller created by open(), so close() and tearDown can find the one behind an
     * activity.
     */
    private final List<ActivityController<VideoPlayerActivity>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        ApiClient.updateBaseUrl(server.baseUrl());
        db = AppDatabase.getDatabase(RuntimeEnvironment.getApplication());
        // Run off the main thread so each test starts with no favourites, history or download
        // tasks.
        onWorker(() -> { db.clearAllTables(); return null; });
        // Hawk's key-value store is cleared as well, so nothing saved there carries over between
        // tests.
        Hawk.deleteAll();
    }

    @After
    public void tearDown() {
        for (ActivityController<VideoPlayerActivity> c : opened) {
            // Skips activities close() already destroyed, so each is torn down only once.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        // Players are released before the server stops.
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
        // A positive duration means the media was actually loaded; 5000 ms of looper time is
        // allowed.
        runUntil(() -> player(a).isInPlayingState() && player(a).getDuration() > 0, 5000);
    }

    private static CustomGSYVideoPlayer player(VideoPlayerActivity a) {
        return a.findViewById(R.id.gsy_player_view);
    }

    /** The address the player was last set up with. */
    public static String playing(GSYVideoPlayer p) throws Exception {
        // mUrl is declared on GSYVideoPlayer itself, so the lookup uses that class rather than the
        // subclass.
        Field f = GSYVideoPlayer.class.getDeclaredField("mUrl");
        f.setAccessible(true);
        return (String) f.get(p);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Lays out a list and clicks its row at position. */
    private static void clickRow(RecyclerView rv, int position) {
        clickable(rv);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, h);
        h.itemView.performClick();
    }

    private void close(VideoPlayerActivity a) {
        // Only the controller of the given activity is destroyed; it stays in opened and tearDown
        // then skips it.
        for (ActivityController<VideoPlayerActivity> c : opened) {
            if (c.get() == a) c.pause().stop().destroy();
        }
    }

    private String episode(int source, int ep) {
        // Sources and episodes are counted from 1, so episode(1, 1) is the first episode of the
        // first source, the one played on opening.
        return server.baseUrl() + "/media/sample.mp4?vod=11&src=" + source + "&ep=" + ep;
    }

    /**
     * Requires both the expected address and the playing state. Reflection's checked exceptions
     * are rethrown as AssertionError because BooleanSupplier cannot throw them.
     */
    private static void waitPlaying(VideoPlayerActivity a, String url) throws Exception {
        runUntil(() -> {
            try {
                return url.equals(playing(player(a))) && player(a).isInPlayingState();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 5000);
    }

    private static RecyclerView list(Object root, int id) {
        // Popups keep their lists in a Dialog, the page keeps them in the activity, and both are
        // searched the same way.
        return root instanceof Dialog ? ((Dialog) root).findViewById(id) : ((VideoPlayerActivity) root).findViewById(id);
    }

    private static String rowText(RecyclerView rv, int position, int id) {
        clickable(rv);
        return text(rv.findViewHolderForAdapterPosition(position).itemView, id);
    }

    private static void clickable(RecyclerView rv) {
        // Exactly 1080 wide and at most 4000 tall, then laid out at the measured height, so every
        // row that fits gets a view holder.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
    }

    /** Moves the main looper (and ExoPlayer's clock) forward in small steps. */
    private static void runFor(long ms) throws InterruptedException {
        // Covers ms in 10 ms steps, e.g. 500 gives 50 steps of looper time, each followed by 1 ms
        // of real sleep.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
    }

    private static void runUntil(BooleanSupplier done, long maxMs) throws Exception {
        // The condition is checked before every step and once more at the end, so a condition
        // already true costs no time.
        for (long t = 0; t < maxMs && !done.getAsBoolean(); t += 10) {
            runFor(10);
        }
        assertTrue("condition not reached in " + maxMs + " ms", done.getAsBoolean());
    }

    /**
     * Runs work on a new thread and joins it. Single-element arrays carry the result and any
     * exception out of the lambda, and the exception is rethrown on the caller's thread.
     */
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
        // Video 11 has two play sources and three episodes each.
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.recycler_view_play_sources)).getAdapter().getItemCount());
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.recycler_view_episodes)).getAdapter().getItemCount());
        assertEquals(server.baseUrl() + "/media/sample.mp4?vod=11&src=1&ep=1", playing(player(a)));
        assertEquals("青瓷令第01集", player(a).getTitleTextView().getText().toString());
        // The background image loads asynchronously, so it is awaited rather than checked at once.
        runUntil(() -> ((android.widget.ImageView) a.findViewById(R.id.iv_video_bg)).getDrawable() != null, 3000);

        // an id the server does not know
        open(new Intent().putExtra("video_id", 999));
        runFor(500);
        assertEquals("视频详情加载失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void episodesParsedAndPlayedThroughSourcesListsPopupsNextPrevOrderAndCompletion() throws Exception {
        VideoPlayerActivity a = openPlaying(11);
        CustomGSYVideoPlayer p = player(a);
        // an episode in the list
        clickRow(list(a, R.id.recycler_view_episodes), 1);
        waitPlaying(a, episode(1, 2));
        assertEquals("青瓷令第02集", p.getTitleTextView().getText().toString());
        // another source starts at its first episode; the switch button goes on to the next source
        clickRow(list(a, R.id.recycler_view_play_sources), 1);
        waitPlaying(a, episode(2, 1));
        // The switch control goes to the next source, and from the second source it wraps back to
        // the first.
        a.findViewById(R.id.switch_source_layout).performClick();
        waitPlaying(a, episode(1, 1));
        // the bottom episode grid
        a.findViewById(R.id.tv_select_episode).performClick();
        Dialog grid = ShadowDialog.getLatestDialog();
        assertTrue(grid.isShowing());
        // Choosing from the bottom grid closes the popup before the episode starts.
        clickRow(list(grid, R.id.recycler_view_episode_grid), 2);
        assertFalse(grid.isShowing());
        waitPlaying(a, episode(1, 3));
        // next / previous from the player's buttons
        p.findViewById(R.id.btn_next).performClick();
        assertEquals("已经是最后一集了", ShadowToast.getTextOfLatestToast());
        p.findViewById(R.id.btn_prev).performClick();
        waitPlaying(a, episode(1, 2));
        // the side episode grid from the player's episodes button
        p.findViewById(R.id.btn_episodes).performClick();
        Dialog side = ShadowDialog.getLatestDialog();
        clickRow(list(side, R.id.recycler_view_episodeq_grid), 0);
        assertFalse(side.isShowing());
        waitPlaying(a, episode(1, 1));
        // on completion the next episode
        p.seekTo(2700);
        waitPlaying(a, episode(1, 2));
        // reversed order
        TextView order = a.findViewById(R.id.tv_reverse_order);
        // The button's label flips once the list is reversed.
        order.performClick();
        assertEquals("正序", order.getText().toString());
        RecyclerView episodes = list(a, R.id.recycler_view_episodes);
        assertEquals("第03集", rowText(episodes, 0, R.id.tv_episode));
        // With three episodes reversed, the second episode, which is playing, sits at position 1
        // and is highlighted.
        assertTrue(episodes.findViewHolderForAdapterPosition(1).itemView.isSelected());
        // a row of the reversed list, then previous twice: title and highlight (reversed and back in
        // natural order) name the episode that plays
        clickRow(episodes, 0);
        waitPlaying(a, episode(1, 3));
        assertEquals("青瓷令第03集", p.getTitleTextView().getText().toString());
        p.findViewById(R.id.btn_prev).performClick();
        waitPlaying(a, episode(1, 2));
        p.findViewById(R.id.btn_prev).performClick();
        waitPlaying(a, episode(1, 1));
        // After going back to the first episode, the highlight follows it to position 2 of the
        // reversed list.
        assertTrue(episodes.findViewHolderForAdapterPosition(2).itemView.isSelected());
        order.performClick();
        assertEquals("倒序", order.getText().toString());
        assertEquals("第01集", rowText(episodes, 0, R.id.tv_episode));
        assertTrue(episodes.findViewHolderForAdapterPosition(0).itemView.isSelected());
    }

    @Test
    public void playerControlsPlayPauseSeekSpeedScaleFullscreenBackAndInfo() throws Exception {
        VideoPlayerActivity a = openPlaying(11);
        CustomGSYVideoPlayer p = player(a);
        // The start button toggles: the first click pauses, the second resumes.
        p.findViewById(R.id.start).performClick();
        assertFalse(p.isInPlayingState());
        p.findViewById(R.id.start).performClick();
        assertTrue(p.isInPlayingState());
        // seek bar to 50 %
        SeekBar bar = p.findViewById(R.id.progress);
        bar.setProgress(50);
        // The listener is called directly because no touch drag happens; 50 % of the 3 s clip
        // means at least 1500 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        runUntil(() -> p.getCurrentPositionWhenPlaying() >= 1500, 1000);
        // speed 2.0x from the speed list
        p.findViewById(R.id.btn_speed).performClick();
        AlertDialog speeds = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item at position 5 of the speed list is the one labelled 2.0x.
        speeds.getListView().performItemClick(null, 5, 5);
        assertEquals("2.0x", text(p, R.id.btn_speed));
        p.seekTo(0);
        runUntil(() -> p.getCurrentPositionWhenPlaying() < 500, 1000);
        long before = p.getCurrentPositionWhenPlaying();
        runFor(500);
        long advanced = p.getCurrentPositionWhenPlaying() - before;
        // 500 ms of looper time at double speed should move about 1000 ms; the 800 to 1200 band
        // leaves room for the step size.
        assertTrue("advanced " + advanced, advanced > 800 && advanced < 1200);
        // scale mode cycles
        p.findViewById(R.id.btn_scale).performClick();
        // One click on the scale button moves to the 16:9 mode.
        assertEquals("16:9", text(p, R.id.tv_scale_mode));
        // fullscreen, back leaves it, the back button then closes the page
        p.getFullscreenButton().performClick();
        assertTrue(p.isIfCurrentIsFullscreen());
        GSYVideoPlayer full = p.getFullWindowPlayer();
        // The fullscreen player has its own scale button; clicking it there moves on to the 4:3
        // mode.
        full.findViewById(R.id.btn_scale).performClick();
        assertEquals("4:3", text(full, R.id.tv_scale_mode));
        // Back first leaves fullscreen and does not close the page.
        a.onBackPressed();
        assertFalse(p.isIfCurrentIsFullscreen());
        assertFalse(a.isFinishing());
        // the info popup
        a.findViewById(R.id.tv_video_type).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        View v = info.getWindow().getDecorView();
        assertEquals("青瓷令", text(v, R.id.tv_info_name));
        assertEquals("评分: 8.2", text(v, R.id.tv_info_score));
        assertEquals("2024 / 大陆", text(v, R.id.tv_info_year_area));
        assertEquals("导演: 孙野", text(v, R.id.tv_info_director));
        assertEquals("张远,刘芳", text(v, R.id.tv_info_actor));
        assertEquals("青瓷令：一个关于古装的故事。", text(v, R.id.tv_info_content));
        v.findViewById(R.id.btn_close_info).performClick();
        assertFalse(info.isShowing());
        // Out of fullscreen, the player's back button finishes the activity.
        p.getBackButton().performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void favouriteKeptAndHistoryResumesEpisodeAndPosition() throws Exception {
        VideoPlayerActivity a = openPlaying(11);
        a.findViewById(R.id.favorite_layout).performClick();
        runUntil(() -> "已收藏".equals(text(a.getWindow().getDecorView(), R.id.tv_favorite)), 2000);
        // The favourite is written to the database, not only shown on the label.
        assertTrue(onWorker(() -> db.favoriteDao().isFavorite(11)));
        // saved as it plays
        runUntil(() -> {
            try {
                return onWorker(() -> db.playHistoryDao().getPlayHistoryByVideoId(11)) != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 3000);
        // episode 2 played a while, then the page is left
        clickRow(list(a, R.id.recycler_view_episodes), 1);
        waitPlaying(a, episode(1, 2));
        runFor(1200);
        close(a);
        PlayHistory h = onWorker(() -> db.playHistoryDao().getPlayHistoryByVideoId(11));
        // current_episode is counted from 0, so episode 2 is stored as 1; the position reflects
        // the 1.2 s of looper time run above.
        assertEquals(1, h.getCurrentEpisode());
        assertEquals("高清线路", h.getCurrentSource());
        assertEquals(episode(1, 2), h.getEpisodeUrl());
        assertTrue("position " + h.getPlayPosition(), h.getPlayPosition() >= 1000);

        // opened again: still a favourite, episode 2 from where it was left
        VideoPlayerActivity b = openPlaying(11);
        assertEquals("已收藏", text(b.getWindow().getDecorView(), R.id.tv_favorite));
        assertEquals(episode(1, 2), playing(player(b)));
        // The reopened page resumes the saved episode from at least the saved position.
        runUntil(() -> player(b).getCurrentPositionWhenPlaying() >= h.getPlayPosition(), 1000);
        b.findViewById(R.id.favorite_layout).performClick();
        runUntil(() -> "收藏".equals(text(b.getWindow().getDecorView(), R.id.tv_favorite)), 2000);
        // Tapping again removes the favourite from the database.
        assertFalse(onWorker(() -> db.favoriteDao().isFavorite(11)));
        close(b);

        // from the history list with its extras: episode 3 at 1.5 s
        VideoPlayerActivity c = open(new Intent().putExtra("video_id", 11)
                .putExtra("current_episode", 2).putExtra("play_position", 1500L));
        waitPlaying(c, episode(1, 3));
        runUntil(() -> player(c).getCurrentPositionWhenPlaying() >= 1500, 1000);
    }

    @Test
    public void anEpisodeFailingOnEverySourceStopsAfterEachWasTried() throws Exception {
        VideoPlayerActivity a = openPlaying(11);
        // With the server stopped, every source's address for the next episode fails.
        server.stop(); // every source of episode 2 now fails
        clickRow(list(a, R.id.recycler_view_episodes), 1);
        // Up to 15 s are allowed, since each source is tried before this toast.
        runUntil(() -> "播放失败，所有播放源都无法播放".equals(ShadowToast.getTextOfLatestToast()), 15000);
        int shown = ShadowToast.shownToastCount();
        runFor(3000);
        // No more toasts in the following 3 s show that playback gave up instead of trying again.
        assertEquals(shown, ShadowToast.shownToastCount());
    }

    @Test
    public void guessYouLikeListsTheCategoryAndATapOpensThatVideo() throws Exception {
        // opened from the history list (episode 2 at 1.5 s); the tapped video starts at its own first episode
        VideoPlayerActivity a = open(new Intent().putExtra("video_id", 11)
                .putExtra("current_episode", 1).putExtra("play_position", 1500L));
        waitPlaying(a, episode(1, 2));
        runUntil(() -> a.findViewById(R.id.cainixihuan_layout).getVisibility() == View.VISIBLE, 2000);
        RecyclerView rv = list(a, R.id.recycler_view_cainixihuan);
        // The server's category 2 holds eight videos.
        assertEquals(8, rv.getAdapter().getItemCount()); // the eight videos of category 2
        int row = -1;
        // The row is searched by title because list order is not fixed. If the title is missing,
        // row stays -1 and clickRow then finds no holder and fails.
        for (int i = 0; i < 8; i++) {
            if ("边境线".equals(rowText(rv, i, R.id.tv_video_title))) row = i;
        }
        clickRow(rv, row);
        runUntil(() -> "边境线".equals(text(a.getWindow().getDecorView(), R.id.tv_video_title)), 2000);
        // The tapped video starts at its own first source and episode, not at the resumed episode.
        waitPlaying(a, server.baseUrl() + "/media/sample.mp4?vod=18&src=1&ep=1");
    }

    @Test
    public void downloadPopupMarksEpisodesAndStartsTheChosenOnes() throws Exception {
        // Granted up front so the download path is not held up by a notification permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        VideoPlayerActivity a = openPlaying(11);
        a.findViewById(R.id.xiazai).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        RecyclerView rv = list(popup, R.id.recycler_view_download_select);
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("第01集", rowText(rv, 0, R.id.tv_episode_name));
        clickRow(rv, 0);
        // Tapping a row selects it, and the count label follows.
        assertEquals("已选择 1 集", text(popup.getWindow().getDecorView(), R.id.tv_selected_count));
        popup.findViewById(R.id.btn_start_download).performClick();
        assertFalse(popup.isShowing());

        // the task is kept and handed to the download service
        VideoDownloadManager vdm = VideoDownloadManager.getInstance(a);
        // The task's content id is built from the video id and the zero-based episode index.
        String contentId = DownloadTask.generateContentId(11, 0);
        // peekNextStartedService waits without consuming the intent, which getNextStartedService
        // then takes.
        runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null, 3000);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        DownloadTask task = onWorker(() -> db.downloadTaskDao().getTaskByContentId(contentId));
        assertEquals(episode(1, 1), task.getDownloadUrl());
        assertEquals("青瓷令", task.getVideoName());
        // The service is created and given the captured intent with startId 1, so the download
        // runs.
        Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
        // The manager must report the task as downloading or downloaded.
        runUntil(() -> vdm.isDownloading(contentId) || vdm.isDownloaded(contentId), 3000);

        // opened again: episode 1 is marked and can't be chosen
        a.findViewById(R.id.xiazai).performClick();
        // Row 0 is marked downloaded and its checkbox is disabled, while row 1 shows no status.
        assertEquals("已下载", rowText(rv, 0, R.id.tv_episode_status));
        assertEquals(View.VISIBLE, rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_episode_status).getVisibility());
        assertFalse(rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.checkbox_episode).isEnabled());
        assertEquals(View.GONE, rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_episode_status).getVisibility());
    }

    @Test
    public void castOpensTheDeviceScreenWithTheEpisodeTitleAndPlaylist() throws Exception {
        VideoPlayerActivity a = openPlaying(11);
        a.findViewById(R.id.touping).performClick();
        // Casting pauses local playback.
        assertFalse(player(a).isInPlayingState());
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(CastDeviceActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(episode(1, 1), i.getStringExtra("VIDEO_URL"));
        assertEquals("青瓷令", i.getStringExtra("VIDEO_TITLE"));
        // Each playlist entry joins an episode's name and its address with a dollar sign, in
        // episode order.
        assertEquals(List.of("第01集$" + episode(1, 1), "第02集$" + episode(1, 2), "第03集$" + episode(1, 3)),
                i.getStringArrayListExtra("VIDEO_PLAYLIST"));
        assertEquals(0, i.getIntExtra("CURRENT_EPISODE_INDEX", -1));
        // the player's own cast button
        player(a).findViewById(R.id.btn_cast).performClick();
        assertEquals(episode(1, 1), shadowOf(a).getNextStartedActivity().getStringExtra("VIDEO_URL"));
    }

    @Test
    public void bannerAdsShowWhenTheAdConfigIsKept() throws Exception {
        // The ad config is fetched from the server with a blocking Retrofit call off the main
        // thread and saved before the page opens.
        AdManager.saveAdConfig(onWorker(() -> ApiClient.getApiService().getAdConfig().execute().body().getData()));
        VideoPlayerActivity a = openPlaying(11);
        FrameLayout banner = a.findViewById(R.id.banner_ad_container);
        FrameLayout inPlayer = player(a).getBannerContainer();
        // Both the page's banner and the banner inside the player must receive an ad view.
        runUntil(() -> banner.getChildCount() > 0 && inPlayer.getChildCount() > 0, 2000);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.VISIBLE, inPlayer.getVisibility());
    }
}
