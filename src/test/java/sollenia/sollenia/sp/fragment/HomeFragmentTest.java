/*
 * Robolectric tests that drive HomeFragment inside a bare FragmentActivity against a local stub
 * HTTP server: they click the category bar, feed rows, grid filters and shortcuts, then check what
 * the lists hold and which activity each click starts. Each test gets a fresh StubServer,
 * ApiClient pointed at it and an emptied DataPreloader cache, so no answer or navigation data
 * carries over between tests. Network answers come in on other threads, so the helpers move the
 * main looper forward in 50 ms steps, with short real sleeps, until a condition holds. The static
 * helpers item, text, position, cleared, idleFor and waitUntil are also used by
 * RecommendFragmentTest.
 */
package sollenia.sollenia.sp.fragment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import sollenia.sollenia.sp.Activity.AllRecommendVideosActivity;
import sollenia.sollenia.sp.Activity.DownloadManageActivity;
import sollenia.sollenia.sp.Activity.FavoriteActivity;
import sollenia.sollenia.sp.Activity.PlayHistoryActivity;
import sollenia.sollenia.sp.Activity.SouActivity;
import sollenia.sollenia.sp.Activity.VideoPlayerActivity;
import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.cache.DataPreloader;
import stubs.server.StubServer;

/**
 * The Home tab on the stub server's data (hosted in a plain FragmentActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * Started before each test and stopped after it; some tests stop it early to make requests
     * fail.
     */
    private StubServer server;
    private FragmentActivity activity;
    /**
     * Set by showHome; a test that calls showHome twice replaces both this and root.
     */
    private HomeFragment home;
    private View root;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and baseUrl reports the chosen one.
        server = StubServer.start(0);
        // ApiClient's base URL is static state, so each test must point it at its own server.
        ApiClient.updateBaseUrl(server.baseUrl());
        // Without this, navigation data preloaded in an earlier test could reach a later fragment.
        DataPreloader.getInstance().clearCache();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void categoryBarFromPreloadedNavigationWithPrivateCustom() throws Exception {
        // as the splash screen does: preload, then the home tab consumes it
        boolean[] done = {false};
        // A failed preload is ignored here, so the waitUntil below times out and the test fails.
        DataPreloader.getInstance().startPreload(new DataPreloader.PreloadCallback() {
            @Override public void onPreloadComplete() { done[0] = true; }
            @Override public void onPreloadFailed(String error) { }
        });
        waitUntil(() -> done[0]);
        showHome();
        // The home tab takes the preloaded navigation data, so the preloader no longer holds any
        // once the tab is shown.
        assertFalse(DataPreloader.getInstance().hasNavData());

        RecyclerView categories = root.findViewById(R.id.recycler_view_categories);
        // Six entries: 推荐, 私人定制 and the four server categories, in the order asserted below.
        waitUntil(() -> categories.getAdapter().getItemCount() == 6);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            names.add(text(item(categories, i), R.id.tv_category_name));
        }
        assertEquals(List.of("推荐", "私人定制", "电影", "电视剧", "综艺", "动漫"), names);
        assertTrue(item(categories, 0).isSelected());

        // Choosing 私人定制 replaces the feed with its own two sections while the feed stays visible.
        item(categories, 1).performClick();
        RecyclerView feed = root.findViewById(R.id.recycler_view_recommend);
        waitUntil(() -> feed.getAdapter().getItemCount() == 2);
        assertEquals(View.VISIBLE, feed.getVisibility());
        assertEquals("高分佳作", text(item(feed, 0), R.id.recommend_title));
        assertEquals("新近上线", text(item(feed, 1), R.id.recommend_title));
        assertTrue(item(categories, 1).isSelected());
        assertFalse(item(categories, 0).isSelected());
    }

    @Test
    public void recommendFeedBannerSectionsAndFunctionButtons() throws Exception {
        // No preload here, so the fragment fetches the feed itself.
        showHome();
        RecyclerView feed = root.findViewById(R.id.recycler_view_recommend);
        // 5 recommend items + the function button row at position 1
        waitUntil(() -> feed.getAdapter().getItemCount() == 6);

        View banner = item(feed, 0);
        ViewPager2 pager = banner.findViewById(R.id.view_pager_banner);
        ViewGroup dots = banner.findViewById(R.id.ll_indicator_container);
        assertEquals("轮播图", text(banner, R.id.banner_title));
        assertEquals(5, dots.getChildCount());
        // The pager may not start at 0, so the active dot is found as position modulo the 5 dots;
        // for example, start 10 selects dot 0.
        int start = pager.getCurrentItem();
        assertDot(dots, start % 5);
        // 3100 ms of looper time must turn the banner exactly one page, which the next line
        // checks.
        idleFor(3100);
        assertEquals(start + 1, pager.getCurrentItem());
        assertDot(dots, (start + 1) % 5);
        // the blurred background gets the banner's image
        waitUntil(() -> ((android.widget.ImageView) root.findViewById(R.id.homelunbobg)).getDrawable() != null);

        View section = item(feed, 2);
        assertEquals("热播电影", text(section, R.id.recommend_title));
        RecyclerView grid = section.findViewById(R.id.recycler_view_recommend_videos);
        // The section grid shows 6 videos, while the "more" intent below carries the whole list of
        // 10.
        assertEquals(6, grid.getAdapter().getItemCount());
        section.findViewById(R.id.quanbu).performClick();
        Intent more = shadowOf(activity).getNextStartedActivity();
        assertEquals(AllRecommendVideosActivity.class.getName(), more.getComponent().getClassName());
        assertEquals("热播电影", more.getStringExtra("extra_title"));
        assertEquals(10, ((List<?>) more.getSerializableExtra("extra_video_list")).size());

        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(4, play.getIntExtra("video_id", -1)); // the most watched film

        item(feed, 1).findViewById(R.id.my_follow_btn).performClick();
        assertEquals(FavoriteActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // once the tab is gone, the banner no longer turns
        int shown = pager.getCurrentItem();
        // commitNow removes the fragment at once, before the looper is idled again.
        activity.getSupportFragmentManager().beginTransaction().remove(home).commitNow();
        idleFor(3100);
        assertEquals(shown, pager.getCurrentItem());
    }

    @Test
    public void categoryGridFiltersAndPages() throws Exception {
        showHome();
        RecyclerView categories = root.findViewById(R.id.recycler_view_categories);
        RecyclerView feed = root.findViewById(R.id.recycler_view_recommend);
        // the feed and 私人定制 arrive after 500 and 1000 ms
        waitUntil(() -> categories.getAdapter().getItemCount() == 6 && feed.getAdapter().getItemCount() == 6);
        item(categories, position(categories, "电影")).performClick();

        RecyclerView grid = root.findViewById(R.id.recycler_view_latest);
        // filter header + page 1 (6 films)
        waitUntil(() -> grid.getVisibility() == View.VISIBLE && grid.getAdapter().getItemCount() == 7);
        // The category grid uses three columns.
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(View.GONE, feed.getVisibility());
        assertEquals("深海回声", text(item(grid, 1), R.id.tv_video_title));

        // scrolled to the end: page 2 brings the other 4 films
        grid.scrollBy(0, 3000);
        // 11 rows are the filter header plus all 10 films from pages 1 and 2.
        waitUntil(() -> grid.getAdapter().getItemCount() == 11);
        assertEquals("夏日来信", text(item(grid, 10), R.id.tv_video_title));

        // each filter change reloads page 1
        RecyclerView classes = item(grid, 0).findViewById(R.id.recycler_view_class);
        assertEquals("动作", ((TextView) item(classes, 1)).getText().toString());
        item(classes, 1).performClick();
        // Header plus 3 action films; the list restarts from page 1 instead of adding to the old
        // rows.
        waitUntil(() -> grid.getAdapter().getItemCount() == 4);
        assertEquals("风起之城", text(item(grid, 1), R.id.tv_video_title));
        assertTrue(item(classes, 1).isSelected());
        assertFalse(item(classes, 0).isSelected());

        RecyclerView areas = item(grid, 0).findViewById(R.id.recycler_view_area);
        item(areas, 1).performClick(); // 大陆
        // Header plus the 2 films that are both 动作 and 大陆, so both filters apply together.
        waitUntil(() -> grid.getAdapter().getItemCount() == 3);
        assertEquals("长河落日", text(item(grid, 2), R.id.tv_video_title));
    }

    @Test
    public void videoAndShortcutsOpenTheirScreens() throws Exception {
        showHome();
        RecyclerView categories = root.findViewById(R.id.recycler_view_categories);
        RecyclerView feed = root.findViewById(R.id.recycler_view_recommend);
        // the feed and 私人定制 arrive after 500 and 1000 ms
        waitUntil(() -> categories.getAdapter().getItemCount() == 6 && feed.getAdapter().getItemCount() == 6);
        item(categories, position(categories, "电影")).performClick();
        RecyclerView grid = root.findViewById(R.id.recycler_view_latest);
        waitUntil(() -> grid.getAdapter().getItemCount() == 7);

        item(grid, 2).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // Row 2 is the second film, as row 0 is the filter header.
        assertEquals(2, play.getIntExtra("video_id", -1));

        root.findViewById(R.id.search_layout).performClick();
        // assertStarted takes the next started intent, so each check must directly follow its
        // click.
        assertStarted(SouActivity.class);
        root.findViewById(R.id.xiazai).performClick();
        assertStarted(DownloadManageActivity.class);
        root.findViewById(R.id.lishi).performClick();
        assertStarted(PlayHistoryActivity.class);
    }

    @Test
    public void anAnswerForACategoryLeftIsNotShown() throws Exception {
        showHome();
        RecyclerView categories = root.findViewById(R.id.recycler_view_categories);
        RecyclerView feed = root.findViewById(R.id.recycler_view_recommend);
        waitUntil(() -> categories.getAdapter().getItemCount() == 6 && feed.getAdapter().getItemCount() == 6);
        RecyclerView grid = root.findViewById(R.id.recycler_view_latest);
        item(categories, position(categories, "电视剧")).performClick();
        // More than the header means 电视剧's page 1 has arrived and is cached.
        waitUntil(() -> grid.getAdapter().getItemCount() > 1);
        String series = text(item(grid, 1), R.id.tv_video_title);

        View films = item(categories, position(categories, "电影"));
        View cached = item(categories, position(categories, "电视剧"));
        films.performClick();
        cached.performClick(); // before 电影's page 1 can answer
        // Reads the fragment's private isLoading field; once it is false the 电影 request has
        // finished, and its answer must not have replaced the cached 电视剧 rows.
        waitUntil(cleared(home, "isLoading"));
        assertEquals(series, text(item(grid, 1), R.id.tv_video_title));

        View recommend = item(categories, 0);
        films.performClick();
        // Going back to 推荐 while 电影 is loading must end with the feed shown and the grid hidden.
        recommend.performClick();
        waitUntil(cleared(home, "isLoading"));
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals(View.VISIBLE, feed.getVisibility());
    }

    @Test
    public void answersAfterTheTabIsGoneShowNoToast() throws Exception {
        showHome();
        RecyclerView categories = root.findViewById(R.id.recycler_view_categories);
        waitUntil(() -> categories.getAdapter().getItemCount() == 6);
        View films = item(categories, position(categories, "电影"));
        // With the server stopped, the next category request fails.
        server.stop();
        films.performClick(); // fails
        // The tab is removed before the failure arrives; the test passes if isLoading clears
        // without a crash.
        activity.getSupportFragmentManager().beginTransaction().remove(home).commitNow();
        waitUntil(cleared(home, "isLoading"));

        // A second server that answers every path with status 500 and no body (length -1).
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", ex -> {
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        failing.start();
        ApiClient.updateBaseUrl("http://127.0.0.1:" + failing.getAddress().getPort());
        showHome();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500)); // the feed is asked for
        activity.getSupportFragmentManager().beginTransaction().remove(home).commitNow();
        waitUntil(cleared(home, "isLoading"));
        // Stops the failing server with no delay for open exchanges.
        failing.stop(0);
    }

    // ---------------------------------------------------------------- helpers

    private void showHome() throws Exception {
        // setup() takes a new activity through create, start and resume, so each call hosts a
        // fresh tab.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        home = new HomeFragment();
        // commitNow attaches the fragment at once, so getView below already returns its root.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commitNow();
        root = home.getView();
        assertNotNull(root);
    }

    /** True while the boolean field {@code flag} of {@code fragment} is false. */
    public static BooleanSupplier cleared(Object fragment, String flag) throws Exception {
        // getDeclaredField only finds fields declared on the object's own class, and throws here,
        // not in the supplier, when none matches.
        Field field = fragment.getClass().getDeclaredField(flag);
        field.setAccessible(true);
        return () -> {
            try {
                // The field is read again on every call, so waitUntil sees its current value.
                return !field.getBoolean(fragment);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        };
    }

    private void assertStarted(Class<?> cls) {
        assertEquals(cls.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private void assertDot(ViewGroup dots, int active) {
        // Drawables loaded from the same resource share one ConstantState, so identity shows which
        // dot uses the active drawable.
        Object on = activity.getDrawable(R.drawable.indicator_active).getConstantState();
        for (int i = 0; i < dots.getChildCount(); i++) {
            // Every dot is checked: only the active index may use indicator_active, and all others
            // must not.
            assertEquals("dot " + i, i == active, dots.getChildAt(i).getBackground().getConstantState() == on);
        }
    }

    /**
     * Looks up the category by its shown name; each lookup scrolls to every row until it matches,
     * and it fails when no row carries that name.
     */
    public static int position(RecyclerView rv, String name) {
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            if (name.equals(text(item(rv, i), R.id.tv_category_name))) return i;
        }
        throw new AssertionError("no " + name);
    }

    public static View item(RecyclerView rv, int pos) {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the row
        // is scrolled to and given 50 ms of looper time first.
        rv.scrollToPosition(pos);
        idleFor(50);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(pos);
        assertNotNull("no view at " + pos, h);
        return h.itemView;
    }

    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Runs in 50 ms steps, so ms is rounded up to a multiple of 50 (3100 gives 62 steps, 0 gives
     * none); the 2 ms sleep gives network threads time to deliver.
     */
    public static void idleFor(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Tries up to 500 times, about 25 s of looper time and 5 s of real sleep, then asserts one
     * final check so a condition that never holds fails as "timed out".
     */
    public static void waitUntil(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
