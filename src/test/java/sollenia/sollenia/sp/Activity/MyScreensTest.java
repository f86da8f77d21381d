/*
 * Exercises the My tab and the screens it opens: play history, favourites, settings, feedback and
 * the document pages. The tests run against the app database seeded in setUp and against a
 * StubServer. Database calls run on a throwaway thread through onWorker, while screen results are
 * awaited with waitFor, which advances the main looper between checks. Both lists sort newest
 * timestamp first, and the seed timestamps make that order predictable. Rows are read from bound
 * view holders, so each test waits for the expected count and a bound last row before it asserts.
 */
package sollenia.sollenia.sp.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.Request;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.database.AppDatabase;
import sollenia.sollenia.sp.model.Favorite;
import sollenia.sollenia.sp.model.PlayHistory;
import stubs.server.StubServer;

/** Issue 12: the My tab and the screens it opens, with the database and the stub server. */
@RunWith(RobolectricTestRunner.class)
public class MyScreensTest {

    private StubServer server;
    private Application app;
    private AppDatabase db;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        // ApiClient is pointed at this test's server before any screen is built, so feedback and
        // document requests reach it.
        ApiClient.updateBaseUrl(server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        db = AppDatabase.getDatabase(app);
        // The tables are wiped first, so each test starts from the same two histories and two
        // favourites whatever earlier tests wrote.
        onWorker(() -> {
            db.clearAllTables();
            // Video 1 stopped at 65 000 ms in episode index 2 with timestamp 1000, and video 2 at
            // 5 000 ms in episode 0 with timestamp 2000, so video 2 lists first. 65 000 ms is 65
            // s, which the screens show as 01:05, and index 2 shows as 第3集.
            db.playHistoryDao().insert(history(1, "森林小屋", 2, 65_000L, 1000L));
            db.playHistoryDao().insert(history(2, "合唱团出发", 0, 5_000L, 2000L));
            // Favourites reuse the same timestamps, so video 2 again sorts first.
            db.favoriteDao().insert(favorite(1, "森林小屋", 1000L));
            db.favoriteDao().insert(favorite(2, "合唱团出发", 2000L));
            return null;
        });
    }

    @After
    public void tearDown() {
        server.stop();
        // The settings test changes the process-wide default night mode, and resetting it here
        // keeps later tests in day mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    private static PlayHistory history(int videoId, String name, int episode, long position, long time) {
        // Every entry gets source 线路1, which assertResumes expects in the resume intent.
        PlayHistory h = new PlayHistory(videoId, name, "http://e/" + videoId, "线路1", episode, position);
        h.setTimestamp(time);
        return h;
    }

    private static Favorite favorite(int videoId, String name, long time) {
        // A score of 8.5, which the favourites list must render as 8.5分.
        Favorite f = new Favorite(videoId, name, null, "HD", "8.5");
        f.setTimestamp(time);
        return f;
    }

    /**
     * Runs work on a new thread and joins it, so the call blocks until the work is done and that
     * thread's write to out is visible here. A null result is stored and returned as null. If work
     * throws, only that thread ends, out stays empty, and get(0) then fails with
     * IndexOutOfBoundsException.
     */
    private static <T> T onWorker(Callable<T> work) throws Exception {
        List<T> out = new ArrayList<>();
        Thread t = new Thread(() -> {
            try {
                out.add(work.call());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        t.join();
        return out.get(0);
    }

    /**
     * Checks once, then up to 300 more times. Each round runs 50 ms of looper time and a 5 ms real
     * sleep before rechecking. That gives 15 s of posted delays and about 1.5 s of real time
     * before the assertion fails.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean ok = done.getAsBoolean();
        for (int i = 0; i < 300 && !ok; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
            ok = done.getAsBoolean();
        }
        assertTrue(ok);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Throws NullPointerException for a position with no bound holder, which is why tests wait for
     * a bound row first.
     */
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Each call consumes the next recorded start, so successive calls match successive clicks.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The episode is compared as the stored zero-based index, not as the 第N集 label.
     */
    private void assertResumes(Intent intent, int videoId, long position, int episode) {
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(videoId, intent.getIntExtra("video_id", -1));
        assertEquals(position, intent.getLongExtra("play_position", -1));
        assertEquals(episode, intent.getIntExtra("current_episode", -1));
        assertEquals("线路1", intent.getStringExtra("current_source"));
    }

    /** A finger dragged from the row's right edge to the list's left edge. */
    private static void swipeLeft(RecyclerView list, int position) {
        // The gesture runs along the row's vertical centre. For a list 1000 px wide, it goes down
        // at x = 995, then makes ten moves 10 ms apart, each 100 px further left, ending at -5,
        // then lifts at x = 0 at t + 110.
        View item = row(list, position);
        float y = item.getTop() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, list.getWidth() - 5, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, list.getWidth() - 5 - i * list.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 0, y, 0));
    }

    /**
     * Clicks the positive button of the latest dialog, the confirmation that the clear buttons
     * open.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void myTabShowsRecentHistoryAndOpensItsScreens() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Switching to the My tab and idling the looper lets its history list start loading.
        main.findViewById(R.id.nav_my).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.rv_history_list);
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_lishijilu).getVisibility());
        assertEquals("合唱团出发", text(row(list, 0), R.id.tv_video_name));
        assertEquals("观看至: 01:05", text(row(list, 1), R.id.tv_last_played_time));

        // Tapping video 1's row must resume it at 65 000 ms in episode index 2.
        row(list, 1).performClick();
        assertResumes(started(), 1, 65_000L, 2);

        // Each entry holds a view id to click, the activity that must start, and the txturl extra
        // it must carry, or null when none is set.
        Object[][] rows = {
                {R.id.title_bar, PlayHistoryActivity.class, null},
                {R.id.tv_my_favorites, FavoriteActivity.class, null},
                {R.id.tv_my_cache, DownloadManageActivity.class, null},
                {R.id.tv_settings, SettingsActivity.class, null},
                {R.id.user_feedback_layout, FeedbackActivity.class, null},
                {R.id.user_agreement_layout, XyActivity.class, "https://agreements.example/xieyi/yonghuxieyi-quankan.html"},
                {R.id.privacy_policy_layout, XyActivity.class, "https://agreements.example/xieyi/yszc-quankan.html"},
                {R.id.personal_info_layout, XyActivity.class, server.baseUrl() + "/xy/个人收集信息清单.html"},
                {R.id.third_party_layout, XyActivity.class, server.baseUrl() + "/xy/第三方共享信息清单.html"},
                {R.id.about_us_layout, XieyiActivity.class, server.baseUrl() + "/application/api/controller/99/xie/关于我们.txt"},
        };
        // If a click starts nothing, started() returns null and the check fails at getComponent.
        for (Object[] r : rows) {
            main.findViewById((Integer) r[0]).performClick();
            Intent intent = started();
            assertEquals(((Class<?>) r[1]).getName(), intent.getComponent().getClassName());
            assertEquals(r[2], intent.getStringExtra("txturl"));
        }
    }

    @Test
    public void aHistoryRowWithoutACoverKeepsNoEarlierCover() throws Exception {
        // Adds twelve histories, ids 3 to 14, with timestamps 3003 to 3014, all newer than the
        // seeds. Newest first, the list runs ids 14 to 9 with a cover, ids 8 to 3 without, then
        // seeds 2 and 1, also without, for 14 rows.
        onWorker(() -> {
            for (int i = 3; i <= 14; i++) { // the newest six, shown first, have a cover
                PlayHistory h = history(i, "影片" + i, 0, 0L, 3000L + i);
                if (i >= 9) h.setCoverImage(server.baseUrl() + "/media/cover.png");
                db.playHistoryDao().insert(h);
            }
            return null;
        });
        PlayHistoryActivity screen = Robolectric.buildActivity(PlayHistoryActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler_view_history);
        waitFor(() -> list.getAdapter().getItemCount() == 14 && list.findViewHolderForAdapterPosition(0) != null);
        // True when no visible row has a Glide request still running on its ib_delete image, found
        // through Glide's custom view target tag.
        BooleanSupplier loaded = () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                Object load = list.getChildAt(i).findViewById(R.id.ib_delete)
                        .getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
                if (load != null && ((Request) load).isRunning()) return false;
            }
            return true;
        };
        waitFor(loaded);
        ImageView first = row(list, 0).findViewById(R.id.ib_delete);
        // The bitmap shown in row 0 once it has loaded, kept so later rows can be compared to it
        // by identity.
        Bitmap blurred = ((BitmapDrawable) first.getDrawable()).getBitmap();
        for (int i = 0; i < 14; i++) { // row by row, so rows come back recycled
            // Scrolling one row height at a time, and waiting for loads after each step, makes the
            // list reuse views of rows with covers for rows without one.
            list.scrollBy(0, first.getHeight());
            waitFor(loaded);
        }
        for (int i = 0; i < list.getChildCount(); i++) { // rows 12 and 13, without a cover
            Drawable shown = ((ImageView) list.getChildAt(i).findViewById(R.id.ib_delete)).getDrawable();
            // A reused view for a row without a cover must not still show the very bitmap object
            // from row 0.
            assertFalse(shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() == blurred);
        }
    }

    @Test
    public void playHistoryNewestFirstResumesSwipesAndClears() throws Exception {
        PlayHistoryActivity screen = Robolectric.buildActivity(PlayHistoryActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler_view_history);
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);
        assertEquals("合唱团出发", text(row(list, 0), R.id.tv_video_name));
        // Episode index 2 appears one-based as 第3集 after the source name.
        assertEquals("线路1 第3集", text(row(list, 1), R.id.tv_source_and_episode));
        assertEquals("观看至: 01:05", text(row(list, 1), R.id.tv_play_position));
        row(list, 1).performClick();
        assertResumes(started(), 1, 65_000L, 2);

        // Swiping row 0 removes video 2, the newer entry, from both the list and the database,
        // leaving video 1.
        swipeLeft(list, 0);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, (int) onWorker(() -> db.playHistoryDao().getAllPlayHistory().get(0).getVideoId()));

        // Clearing needs confirmation. After it, the list must be empty, the clear button hidden
        // and the table empty.
        screen.findViewById(R.id.btn_clear_history).performClick();
        confirm();
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(View.GONE, screen.findViewById(R.id.btn_clear_history).getVisibility());
        assertTrue(onWorker(() -> db.playHistoryDao().getAllPlayHistory()).isEmpty());
    }

    @Test
    public void favouritesOpenSwipeAndClear() throws Exception {
        FavoriteActivity screen = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler_view_favorites);
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);
        assertEquals("合唱团出发", text(row(list, 0), R.id.tv_video_name));
        assertEquals("8.5分", text(row(list, 0), R.id.tv_score));
        row(list, 1).performClick();
        assertEquals(1, started().getIntExtra("video_id", -1));

        // Here row 1 is swiped, so video 1 goes and video 2 is the favourite left.
        swipeLeft(list, 1);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(2, (int) onWorker(() -> db.favoriteDao().getAllFavorites().get(0).getVideoId()));

        screen.findViewById(R.id.btn_clear_favorites).performClick();
        confirm();
        waitFor(() -> screen.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
        assertTrue(onWorker(() -> db.favoriteDao().getAllFavorites()).isEmpty());
    }

    @Test
    public void settingsKeepsTheThemeThatTheScreensApply() throws Exception {
        // Activities earlier tests left alive in this sandbox would be recreated by the mode change too.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
        // The screen must open in day mode and show version v1.0.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertEquals("当前: 白天模式", text(settings.get().getWindow().getDecorView(), R.id.day_night_mode));
        assertEquals("版本号: v1.0", text(settings.get().getWindow().getDecorView(), R.id.tv_version));
        settings.get().findViewById(R.id.day_night_mode).performClick();
        // The toggle recreates the activity and idling runs that recreation. After it, the
        // preference must read dark and the label 夜晚模式.
        shadowOf(Looper.getMainLooper()).idle(); // recreated
        assertEquals("dark", app.getSharedPreferences("theme_prefs", 0).getString("theme_mode", null));
        assertEquals("当前: 夜晚模式", text(settings.get().getWindow().getDecorView(), R.id.day_night_mode));

        // A screen built after the toggle must carry the night flag in its configuration, so the
        // mode applies beyond settings.
        ActivityController<PlayHistoryActivity> history = Robolectric.buildActivity(PlayHistoryActivity.class).setup();
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                history.get().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        // Destroyed before the next toggle so it is not recreated along with settings.
        history.pause().stop().destroy();

        settings.get().findViewById(R.id.day_night_mode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("light", app.getSharedPreferences("theme_prefs", 0).getString("theme_mode", null));
        assertEquals("当前: 白天模式", text(settings.get().getWindow().getDecorView(), R.id.day_night_mode));
    }

    @Test
    public void feedbackGoesToTheServerAndEmptyTextIsRefused() throws Exception {
        FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        EditText input = screen.findViewById(R.id.et_feedback_content);
        // Whitespace-only text counts as empty and is refused with a toast. The final server check
        // shows that nothing was sent for it.
        input.setText("   ");
        screen.findViewById(R.id.btn_submit_feedback).performClick();
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());

        input.setText(" 第3集没有声音 & 卡顿 ");
        screen.findViewById(R.id.btn_submit_feedback).performClick();
        // The field clears on success, so the test waits for that. The server must then receive
        // the text trimmed of its outer spaces, with the ampersand intact.
        waitFor(() -> input.getText().length() == 0);
        assertEquals("反馈提交成功", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("第3集没有声音 & 卡顿"), server.feedback());
    }

    @Test
    public void xieyiShowsTheTextDocumentWithItsTitle() throws Exception {
        String path = "/application/api/controller/99/xie/关于我们.txt";
        Activity screen = Robolectric.buildActivity(XieyiActivity.class, new Intent(app, XieyiActivity.class)
                .putExtra("txturl", server.baseUrl() + path).putExtra("txtname", "关于我们")).setup().get();
        assertEquals("关于我们", text(screen.getWindow().getDecorView(), R.id.tv_title));
        waitFor(() -> screen.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        // The content must equal the file under stubs/server/data/pages, read relative to the
        // working directory and decoded as UTF-8.
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/server/data/pages" + path)), StandardCharsets.UTF_8),
                text(screen.getWindow().getDecorView(), R.id.tv_content));

        // A missing document, opened without a title extra, must show its HTTP status in the
        // failure text instead of content.
        Activity missing = Robolectric.buildActivity(XieyiActivity.class, new Intent(app, XieyiActivity.class)
                .putExtra("txturl", server.baseUrl() + "/xy/none.txt")).setup().get();
        waitFor(() -> text(missing.getWindow().getDecorView(), R.id.tv_content).equals("加载失败: 404"));
    }
}
