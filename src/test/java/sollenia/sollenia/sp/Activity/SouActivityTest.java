/*
 * Robolectric tests drive the search screen against a StubServer whose base URL is handed to
 * ApiClient, with every database table emptied before each test. Each test types into the search
 * field, triggers a search through the keyboard action, the search button or a history row, then
 * polls with waitFor. waitFor advances the main looper in small steps so network and database work
 * can post their results. Rows are read by forcing the lists to lay out. Expected titles are
 * computed from stubs/server/data/videos.json and sorted, so comparisons do not depend on the
 * order of results.
 */
package sollenia.sollenia.sp.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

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
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.database.AppDatabase;
import stubs.server.StubServer;

/** The search screen on the stub server's data and the search history in the database. */
@RunWith(RobolectricTestRunner.class)
public class SouActivityTest {

    private StubServer server;
    /**
     * Kept so a test can drive the activity through pause, stop and destroy itself.
     */
    private ActivityController<SouActivity> controller;
    private SouActivity activity;
    private EditText input;
    private RecyclerView results;
    private RecyclerView history;

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed so the server picks its own port; baseUrl() then carries whatever port
        // it got.
        server = StubServer.start(0);
        ApiClient.updateBaseUrl(server.baseUrl());
        AppDatabase db = AppDatabase.getDatabase(RuntimeEnvironment.getApplication());
        // Emptied on a separate thread and awaited with get(), so history left by an earlier test
        // cannot appear in this one's history list.
        Executors.newSingleThreadExecutor().submit(db::clearAllTables).get();
        // setup() takes the activity through creation to a resumed, visible state, so its views
        // can be found and clicked at once.
        controller = Robolectric.buildActivity(SouActivity.class).setup();
        activity = controller.get();
        input = activity.findViewById(R.id.et_search_input);
        results = activity.findViewById(R.id.rv_search_results);
        history = activity.findViewById(R.id.rv_search_history);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void searchShowsMatchingNamesInAGridRefusesAnEmptyFieldAndShowsNoMatch() throws Exception {
        assertEquals(EditorInfo.IME_ACTION_SEARCH, input.getImeOptions());
        // With the field still empty, both the button and the keyboard action must refuse to
        // search.
        activity.findViewById(R.id.btn_search).performClick();
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        // Cleared between the two checks so the second assertion proves the keyboard path raised
        // its own toast, not that the button's toast is still the latest.
        ShadowToast.reset();
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        idle();
        // Nothing was searched, so the results panel stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.ll_search_results).getVisibility());

        // the keyboard's search action
        input.setText("星门");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> results.getAdapter().getItemCount() > 0);
        assertEquals(namesContaining("星门"), titles(results));
        assertEquals(3, ((GridLayoutManager) results.getLayoutManager()).getSpanCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_search_results).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_search_history).getVisibility());

        // the search button
        input.setText("城");
        activity.findViewById(R.id.btn_search).performClick();
        // Waits on equality rather than on a non-empty list, because the previous search's rows
        // are still shown and a count check would pass on them at once.
        waitFor(() -> titles(results).equals(namesContaining("城")));
        // More than one match makes the sorted comparison above meaningful for this query.
        assertTrue(results.getAdapter().getItemCount() > 1);

        input.setText("没有这部片");
        activity.findViewById(R.id.btn_search).performClick();
        // A query with no match must empty the grid and show a toast instead of keeping the old
        // rows.
        waitFor(() -> results.getAdapter().getItemCount() == 0);
        assertEquals("未找到相关结果", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchesAreKeptNewestFirstSearchedAgainDeletedAndCleared() throws Exception {
        // History is loaded asynchronously, so the empty-history placeholder is awaited rather
        // than checked at once.
        waitFor(() -> activity.findViewById(R.id.tv_no_history).getVisibility() == View.VISIBLE);
        // Searching the first text again is meant to move it to the front, not add a second entry,
        // which gives the order checked below.
        for (String text : new String[]{"星门", "城", "星门"}) {
            input.setText(text);
            activity.findViewById(R.id.btn_search).performClick();
            // Each search waits until its text heads the history, so the next search only starts
            // once this one was saved.
            waitFor(() -> history.getAdapter().getItemCount() > 0 && text.equals(historyTexts().get(0)));
        }
        // the field emptied by its clear control shows the history, newest first, once each
        activity.findViewById(R.id.iv_clear_text).performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_search_history).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_search_history_title).getVisibility());
        assertEquals(Arrays.asList("星门", "城"), historyTexts());

        // tapping an entry searches it again
        rows(history).get(1).performClick();
        waitFor(() -> titles(results).equals(namesContaining("城"))
                && historyTexts().equals(Arrays.asList("城", "星门")));

        // an entry's delete control (long press) removes it
        rows(history).get(1).performLongClick();
        waitFor(() -> history.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("城"), historyTexts());

        // The delete-all control empties the history, after which the placeholder shows and the
        // title row hides.
        activity.findViewById(R.id.iv_delete_history).performClick();
        waitFor(() -> history.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_history).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_search_history_title).getVisibility());
    }

    @Test
    public void aResultOpensThePlayerWithItsIdAndBackCloses() throws Exception {
        input.setText("星门");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // This query matches exactly one video, so row 0 is that video.
        waitFor(() -> results.getAdapter().getItemCount() == 1);
        rows(results).get(0).performClick();
        // getNextStartedActivity hands back the intent the tapped row started, without running
        // that activity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, intent.getIntExtra("video_id", -1));

        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingWhileASearchIsBeingSavedDoesNotCrashItsWorker() throws Exception {
        // Collects any exception that reaches the default handler from any thread, including the
        // activity's worker.
        BlockingQueue<Throwable> crashes = new LinkedBlockingQueue<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // The activity's private executor field is read by reflection so the test can fill it
            // and later wait on it.
            Field field = SouActivity.class.getDeclaredField("executor");
            field.setAccessible(true);
            ExecutorService executor = (ExecutorService) field.get(activity);
            CountDownLatch hold = new CountDownLatch(1);
            // Four tasks that block on the latch are queued first, so the history save from the
            // search is stuck behind them.
            for (int i = 0; i < 4; i++) executor.execute(() -> {
                try {
                    hold.await();
                } catch (InterruptedException ignored) {
                }
            });
            input.setText("星门");
            activity.findViewById(R.id.btn_search).performClick(); // its history save waits behind those
            // The activity is destroyed while its save is still queued.
            controller.pause().stop().destroy();
            // Releasing the blockers lets the queued save run only after the destroy.
            hold.countDown();
            // awaitTermination returns true only once a shutdown was requested and all tasks
            // finished, so this also requires destroy to have shut the executor down.
            assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
            // Waits up to a further second for a crash report from the save that ran after
            // destroy.
            assertNull(crashes.poll(1, TimeUnit.SECONDS));
        } finally {
            // Restores the earlier handler even when an assertion failed, so later tests report
            // crashes as before.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /**
     * Reads the JSON file relative to the working directory as UTF-8 and keeps every vod_name
     * containing the text. sort(null) applies natural string order, matching titles().
     */
    private static List<String> namesContaining(String text) throws Exception {
        List<String> names = new ArrayList<>();
        for (JsonElement v : JsonParser.parseString(new String(Files.readAllBytes(
                Paths.get("stubs/server/data/videos.json")), "UTF-8")).getAsJsonObject().getAsJsonArray("videos")) {
            String name = v.getAsJsonObject().get("vod_name").getAsString();
            if (name.contains(text)) names.add(name);
        }
        names.sort(null);
        return names;
    }

    /**
     * A detached RecyclerView has no child rows until measured and laid out, so it is given an
     * exact 2000 by 4000 area first. Only rows that fit in that area are returned.
     */
    private static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 2000, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /**
     * Sorted the same way as namesContaining(), so the two lists compare regardless of grid order.
     */
    private static List<String> titles(RecyclerView list) throws Exception {
        List<String> names = new ArrayList<>();
        for (View row : rows(list)) names.add(((TextView) row.findViewById(R.id.tv_video_title)).getText().toString());
        names.sort(null);
        return names;
    }

    /**
     * Left in adapter order, because that order is exactly what the history tests check.
     */
    private List<String> historyTexts() {
        List<String> texts = new ArrayList<>();
        for (View row : rows(history)) {
            texts.add(((TextView) row.findViewById(R.id.tv_search_history_item)).getText().toString());
        }
        return texts;
    }

    /**
     * Runs every task already due on the paused main looper without moving its clock further.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unlike BooleanSupplier, a Check may throw, which lets titles() and file reads be used inside
     * waitFor.
     */
    private interface Check {
        boolean done() throws Exception;
    }

    /**
     * Gives up after 10 s of real time with a "timed out" failure. Each pass moves the looper
     * clock 10 ms so delayed posts run, then sleeps 5 ms of real time so background threads can
     * post results.
     */
    private static void waitFor(Check check) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!check.done()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }
}
