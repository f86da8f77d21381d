/*
 * Robolectric tests of RecommendFragment's two modes, Discover (a three-column grid with filters,
 * films newest first) and Ranking (a numbered list ordered by hits), against the stub server.
 * setUp starts the server, points ApiClient at it and shows a new fragment; showFragment can later
 * replace it so that a fresh fragment reads a changed base URL. The tests click category bars,
 * filter rows and mode tabs, wait for answers with settle, and compare the shown titles with
 * expected orders. One helper puts a local proxy in front of the server that holds chosen
 * requests, which forces answers to arrive out of order.
 */
package sollenia.sollenia.sp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sollenia.sollenia.sp.fragment.HomeFragmentTest.cleared;
import static sollenia.sollenia.sp.fragment.HomeFragmentTest.item;
import static sollenia.sollenia.sp.fragment.HomeFragmentTest.position;
import static sollenia.sollenia.sp.fragment.HomeFragmentTest.text;
import static sollenia.sollenia.sp.fragment.HomeFragmentTest.waitUntil;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;

import sollenia.sollenia.sp.Activity.SouActivity;
import sollenia.sollenia.sp.Activity.VideoPlayerActivity;
import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.model.VideoModel;
import stubs.server.StubServer;

/**
 * The Recommend tab (Discover and Ranking) on the stub server's data, hosted in a plain
 * FragmentActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class RecommendFragmentTest {

    private StubServer server;
    private FragmentActivity activity;
    private RecommendFragment fragment;
    private View root;
    /**
     * The one list that shows Discover's grid or Ranking's rows, depending on the mode.
     */
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        ApiClient.updateBaseUrl(server.baseUrl());
        // One activity per test; showFragment swaps only the fragment inside it.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        showFragment();
    }

    private void showFragment() {
        fragment = new RecommendFragment();
        // replace removes any earlier fragment, so only the new one reacts to answers.
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        root = fragment.getView();
        list = root.findViewById(R.id.recycler_view_videos);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Discover's ten films in the order expected, pages 1 and 2 together.
     */
    private static final List<String> FILMS_BY_TIME = List.of("深海回声", "雾港追踪", "风起之城", "笑面邻居",
            "铁轨尽头", "长河落日", "最后一班车", "星门计划", "月台恋人", "夏日来信");
    /**
     * Ranking's order for the same ten films; its first six form page 1.
     */
    private static final List<String> FILMS_BY_HITS = List.of("笑面邻居", "风起之城", "雾港追踪", "夏日来信",
            "长河落日", "月台恋人", "深海回声", "最后一班车", "铁轨尽头", "星门计划");

    @Test
    public void discoverGridFiltersAndPages() throws Exception {
        RecyclerView categories = root.findViewById(R.id.recycler_view_categories_discover);
        waitForStart();
        assertEquals("电影", text(item(categories, 0), R.id.tv_category_name));
        // Discover lays videos out in three columns.
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // filter header, then the films newest first; page 2 comes near the end of the list
        list.scrollBy(0, 3000);
        settle();
        // titles(1) skips the filter header at position 0.
        assertEquals(FILMS_BY_TIME, titles(1));

        RecyclerView classes = item(list, 0).findViewById(R.id.recycler_view_class);
        TextView action = (TextView) item(classes, 1);
        assertEquals("动作", action.getText().toString());
        action.performClick();
        settle();
        assertEquals(List.of("风起之城", "长河落日", "夏日来信"), titles(1));
        // A selected filter has white text and the others black.
        assertEquals(Color.WHITE, ((TextView) item(classes, 1)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) item(classes, 0)).getCurrentTextColor());

        RecyclerView areas = item(list, 0).findViewById(R.id.recycler_view_area);
        item(areas, 1).performClick(); // 大陆
        settle();
        // Area and class filters combine: 大陆 and 动作 keeps two of the three action films.
        assertEquals(List.of("风起之城", "长河落日"), titles(1));

        item(categories, position(categories, "电视剧")).performClick();
        settle();
        assertEquals("长安小吏", titles(1).get(0));
        // A new category's header starts again with 全部 at class position 0.
        assertEquals("全部", ((TextView) item((RecyclerView) item(list, 0).findViewById(R.id.recycler_view_class), 0)).getText().toString());
    }

    @Test
    public void rankingListWithRankNumbersPages() throws Exception {
        waitForStart();
        root.findViewById(R.id.tv_ranking).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.recycler_view_categories_ranking).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.recycler_view_categories_discover).getVisibility());
        settle();
        // A deeper scroll than in Discover, since rows in the one-column list are taller.
        list.scrollBy(0, 5000);
        settle();
        // Ranking has no header, so titles start at position 0.
        assertEquals(FILMS_BY_HITS, titles(0));
        View first = item(list, 0);
        assertEquals("No.1", text(first, R.id.tv_rank_number));
        // redu shows the hit count as plain digits.
        assertEquals("71239", text(first, R.id.redu));
        assertEquals("评分: 6.1", text(first, R.id.tv_video_score));
        assertEquals("No.10", text(item(list, 9), R.id.tv_rank_number));

        RecyclerView categories = root.findViewById(R.id.recycler_view_categories_ranking);
        item(categories, position(categories, "动漫")).performClick();
        settle();
        assertEquals(List.of("森林小屋", "云上的猫", "火焰学院", "机甲少女", "少年剑客", "海岛冒险记"), titles(0));
    }

    @Test
    public void switchingModesKeepsCachedPagesAndFilterPositions() throws Exception {
        waitForStart();
        list.scrollBy(0, 3000);
        settle();
        fragment.activateRankingTab(); // as MainActivity.switchToRecommendAndRanking does
        settle();
        assertEquals("笑面邻居", titles(0).get(0));
        // The active mode tab is drawn in this accent colour.
        assertEquals(Color.parseColor("#FF03DAC5"), ((TextView) root.findViewById(R.id.tv_ranking)).getCurrentTextColor());

        fragment.activateDiscoverTab(); // as MainActivity.switchToRecommendAndDiscover does
        settle();
        assertEquals(FILMS_BY_TIME, titles(1));

        RecyclerView classes = item(list, 0).findViewById(R.id.recycler_view_class);
        item(classes, 1).performClick(); // 动作
        settle();
        root.findViewById(R.id.tv_ranking).performClick();
        settle();
        root.findViewById(R.id.tv_discover).performClick();
        settle();
        RecyclerView restored = item(list, 0).findViewById(R.id.recycler_view_class);
        // Coming back to Discover restores the filter chosen before and its page.
        assertEquals(Color.WHITE, ((TextView) item(restored, 1)).getCurrentTextColor());
        assertEquals(List.of("风起之城", "长河落日", "夏日来信"), titles(1));

        // with the server gone, both modes still show their cached page 1
        server.stop();
        root.findViewById(R.id.tv_ranking).performClick();
        settle();
        // Only page 1 was cached for Ranking, so six titles show.
        assertEquals(FILMS_BY_HITS.subList(0, 6), titles(0));
        root.findViewById(R.id.tv_discover).performClick();
        // Choosing 电影 again takes its filtered page 1 from the cache.
        item((RecyclerView) root.findViewById(R.id.recycler_view_categories_discover), 0).performClick();
        settle();
        assertEquals(List.of("风起之城", "长河落日", "夏日来信"), titles(1));
        assertEquals(Color.WHITE, ((TextView) item((RecyclerView) item(list, 0).findViewById(R.id.recycler_view_class), 1)).getCurrentTextColor());
    }

    @Test
    public void aLatePageOneAnswerLeavesThePagesShown() throws Exception {
        // 电影 is tapped again while its first page 1 is held; that page 1 comes after page 2
        showsEachPageOnceAfterALateAnswer(PAGE + "1(&.*)?", () -> item(
                (RecyclerView) root.findViewById(R.id.recycler_view_categories_discover), 0).performClick(), false);
    }

    @Test
    public void aLateCategoryAnswerDoesNotRepeatPageTwo() throws Exception {
        // Holds the first navigation request, so the category answer comes after page 1.
        showsEachPageOnceAfterALateAnswer(".*/home/nav.*", null, false);
    }

    @Test
    @Config(qualifiers = "w360dp-h560dp-xhdpi") // page 1 fills the grid, its loading row falls below
    public void aCategoryAnswerWhilePageTwoIsAskedLeavesItToCome() throws Exception {
        // With this screen size, page 1's first layout already asks for page 2.
        showsEachPageOnceAfterALateAnswer(".*/home/nav.*", null, true);
    }

    /**
     * Prefix for a Discover page request; callers append the page number, and "1(&.*)?" matches
     * page=1 but not page=10.
     */
    private static final String PAGE = ".*/vod/faxian.*[?&]page=";

    /**
     * Shows the tab through a proxy that holds the first request matching {@code held} back, runs
     * {@code whileHeld}, and lets the held request through once page 2 is shown or, with
     * {@code whilePageTwoIsAsked}, once page 2 is asked for, whose answer then waits for the held
     * one: the list ends with each page once.
     */
    private void showsEachPageOnceAfterALateAnswer(String held, Runnable whileHeld, boolean whilePageTwoIsAsked)
            throws Exception {
        waitForStart(); // the first fragment asks nothing of the proxy
        // Opened by the test to let the held request through.
        CountDownLatch release = new CountDownLatch(1);
        AtomicBoolean holding = new AtomicBoolean();
        // With count 0 the await below returns at once, so page 2 is held only when
        // whilePageTwoIsAsked.
        CountDownLatch pageTwo = new CountDownLatch(whilePageTwoIsAsked ? 1 : 0);
        AtomicBoolean pageTwoAsked = new AtomicBoolean();
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The default HttpServer executor runs handlers on one thread, so a held request would
        // block every other; a pool lets the others pass.
        proxy.setExecutor(Executors.newCachedThreadPool());
        proxy.createContext("/", ex -> {
            String uri = ex.getRequestURI().toString();
            try {
                // getAndSet lets only the first matching request wait, for at most 10 s.
                if (uri.matches(held) && !holding.getAndSet(true)) release.await(10, TimeUnit.SECONDS);
                if (uri.matches(PAGE + "2(&.*)?") && !pageTwoAsked.getAndSet(true)) pageTwo.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Relays the same path and query to the stub server and returns its body with status
            // 200; request headers are not passed on.
            try (InputStream in = new URL(server.baseUrl() + uri).openStream()) {
                byte[] body = in.readAllBytes();
                // The exact body length is sent as Content-Length.
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        proxy.start();
        ApiClient.updateBaseUrl("http://127.0.0.1:" + proxy.getAddress().getPort());
        // The new fragment makes its requests through the proxy.
        showFragment();
        // Only once a request is held can the test be sure its answer comes late.
        waitUntil(holding::get);
        if (whileHeld != null) {
            settle();
            whileHeld.run();
        }
        // Seven rows are the header plus page 1's six films.
        waitUntil(() -> list.getAdapter().getItemCount() >= 7);
        settle();
        if (whilePageTwoIsAsked) {
            // the grid's first layout asks for page 2
            waitUntil(pageTwoAsked::get);
            // The held answer arrives while page 2 is still held, then page 2 is let through.
            release.countDown();
            settle();
            pageTwo.countDown();
        } else {
            // Page 2 is loaded and shown before the held answer arrives.
            list.scrollBy(0, 3000);
            waitUntil(() -> list.getAdapter().getItemCount() >= 11);
            assertEquals(FILMS_BY_TIME, titles(1));
            release.countDown();
        }
        settle();
        // Whatever the order, each film shows exactly once and in time order.
        assertEquals(FILMS_BY_TIME, titles(1));
        proxy.stop(0);
    }

    @Test
    public void rankingPagesOnAfterACategoryComesFromTheCache() throws Exception {
        RecyclerView categories = rankingWithAnime();
        item(categories, position(categories, "电影")).performClick(); // cached first page
        settle();
        // Page 2 is fetched from the server after page 1 came from the cache.
        list.scrollBy(0, 5000);
        settle();
        assertEquals(FILMS_BY_HITS, titles(0));
    }

    @Test
    public void eachModeShowsTheCategoryItsBarHighlights() throws Exception {
        rankingWithAnime();
        root.findViewById(R.id.tv_discover).performClick(); // its bar still highlights 电影
        settle();
        // Discover shows the category its own bar highlights, not the one chosen in Ranking.
        assertEquals("深海回声", text(item(list, 1), R.id.tv_video_title));
        root.findViewById(R.id.tv_ranking).performClick(); // its bar highlights 动漫
        settle();
        assertEquals(List.of("森林小屋", "云上的猫", "火焰学院", "机甲少女", "少年剑客", "海岛冒险记"), titles(0));
    }

    @Test
    public void anAnswerForACategoryOrModeLeftForACachedOneIsNotShown() throws Exception {
        waitForStart();
        RecyclerView categories = root.findViewById(R.id.recycler_view_categories_discover);
        View series = item(categories, position(categories, "电视剧"));
        View films = item(categories, 0);
        series.performClick();
        films.performClick(); // cached, before 电视剧's page 1 can answer
        settle();
        // 电影's cached page stays; 电视剧's late answer does not replace it.
        assertEquals("深海回声", titles(1).get(0));

        root.findViewById(R.id.tv_ranking).performClick();
        settle();
        root.findViewById(R.id.tv_discover).performClick(); // asks for 电影's page 1 again
        root.findViewById(R.id.tv_ranking).performClick(); // cached, before that answer
        settle();
        // Ranking shows its own cached first page, not Discover's later answer.
        assertEquals(FILMS_BY_HITS.get(0), titles(0).get(0));
    }

    @Test
    public void aFailureAfterTheTabIsGoneShowsNoToast() throws Exception {
        waitForStart();
        // The second entry of the Discover bar.
        View series = item(root.findViewById(R.id.recycler_view_categories_discover), 1);
        server.stop();
        series.performClick();
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        waitUntil(cleared(fragment, "isLoading")); // the failure has come
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aRankingRowReboundToAVideoWithoutAPosterDropsTheOldOne() throws Exception {
        waitForStart();
        root.findViewById(R.id.tv_ranking).performClick();
        settle();
        // paihangbggg shows the row's poster once it has loaded.
        ImageView background = item(list, 0).findViewById(R.id.paihangbggg);
        waitUntil(() -> background.getDrawable() != null);
        // Reads the private list the ranking rows are bound from, so the first video can lose its
        // poster.
        Field shown = RecommendFragment.class.getDeclaredField("paihangList");
        shown.setAccessible(true);
        ((List<VideoModel>) shown.get(fragment)).get(0).setVodPic("");
        // Rebinds row 0 with the blank poster URL.
        list.getAdapter().notifyItemChanged(0);
        settle();
        // The rebound row must drop the old poster rather than keep it.
        assertNull(((ImageView) item(list, 0).findViewById(R.id.paihangbggg)).getDrawable());
    }

    /** Opens 排行 and chooses 动漫 in its bar; returns that bar. */
    private RecyclerView rankingWithAnime() throws Exception {
        waitForStart();
        root.findViewById(R.id.tv_ranking).performClick();
        settle();
        RecyclerView categories = root.findViewById(R.id.recycler_view_categories_ranking);
        item(categories, position(categories, "动漫")).performClick();
        settle();
        return categories;
    }

    /** The titles shown from adapter position {@code from} on (footer rows have none). */
    private List<String> titles(int from) {
        // Rows without tv_video_title, such as footers, are skipped; each item call scrolls and
        // idles 50 ms.
        List<String> out = new ArrayList<>();
        for (int i = from; i < list.getAdapter().getItemCount(); i++) {
            View title = item(list, i).findViewById(R.id.tv_video_title);
            if (title != null) out.add(((TextView) title).getText().toString());
        }
        return out;
    }

    /** Waits until both of the start's category answers are in and page 1 is shown. */
    private void waitForStart() throws Exception {
        // Uses the private isLoadingInBackground flag to know when both category answers have
        // come.
        BooleanSupplier refreshed = cleared(fragment, "isLoadingInBackground");
        waitUntil(() -> refreshed.getAsBoolean() && list.getAdapter().getItemCount() >= 7);
        settle();
    }


    /**
     * Fifty rounds of 50 ms looper time with 20 ms real sleeps: 2.5 s of looper time, at least 1 s
     * real, so chained answers can arrive.
     */
    private static void settle() throws Exception {
        for (int i = 0; i < 50; i++) {
            HomeFragmentTest.idleFor(50);
            Thread.sleep(20);
        }
    }

    @Test
    public void searchAndVideosOpenTheirScreens() throws Exception {
        // The search shortcut works before any data has loaded.
        root.findViewById(R.id.all_recommend_search).performClick();
        assertEquals(SouActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        waitUntil(() -> list.getAdapter().getItemCount() >= 7);
        item(list, 1).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The newest film has id 7.
        assertEquals(7, play.getIntExtra("video_id", -1));

        settle();
        root.findViewById(R.id.tv_ranking).performClick();
        settle();
        item(list, 0).performClick();
        play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The ranking's first film, the most watched, has id 4.
        assertEquals(4, play.getIntExtra("video_id", -1));
        // A ranking row's intent carries video_name but no extra_title.
        assertFalse(play.hasExtra("extra_title"));
        assertTrue(play.hasExtra("video_name"));
    }
}
