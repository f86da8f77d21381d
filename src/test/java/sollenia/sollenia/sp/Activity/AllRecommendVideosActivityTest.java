/*
 * Drives AllRecommendVideosActivity end to end against a StubServer. The test saves the ad config
 * and starts the ad SDK as the splash path would, fetches ten videos, then launches the activity
 * with a title and that list as extras. It checks the title and the grid, where one ad slot sits
 * among the videos. It also checks that the ad survives a rebind made while scrolling, and that
 * taps open the player or the search screen, or finish the activity.
 */
package sollenia.sollenia.sp.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sollenia.sollenia.sp.fragment.HomeFragmentTest.item;
import static sollenia.sollenia.sp.fragment.HomeFragmentTest.text;
import static sollenia.sollenia.sp.fragment.HomeFragmentTest.waitUntil;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.adapter.VideoAdapter;
import sollenia.sollenia.sp.ad.AdManager;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.api.App;
import sollenia.sollenia.sp.model.VideoModel;
import stubs.server.StubServer;

/**
 * A section's "more" screen: its title and all its videos in a grid, with the native ad where
 * the grid places ads (after 8 videos).
 */
@RunWith(RobolectricTestRunner.class)
public class AllRecommendVideosActivityTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Each test starts its own server and points ApiClient at its base URL before any API
        // call, so requests from both the test and the screen go to it.
        server = StubServer.start(0);
        ApiClient.updateBaseUrl(server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void showsTheSectionWithItsAdAndOpensThePlayer() throws Exception {
        // the ad config the splash screen fetches, and the SDK start it leads to
        AdManager.saveAdConfig(ApiClient.getApiService().getAdConfig().execute().body().getData());
        App.onAdConfigReady();
        ArrayList<VideoModel> videos = new ArrayList<>(
                ApiClient.getApiService().getCaiNiXiHuanData(1, "").execute().body().getVideoList());
        // The endpoint must return exactly ten entries, because the grid positions checked below
        // depend on that count.
        assertEquals(10, videos.size());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AllRecommendVideosActivity.class)
                .putExtra(AllRecommendVideosActivity.EXTRA_TITLE, "热播电影")
                .putExtra(AllRecommendVideosActivity.EXTRA_VIDEO_LIST, videos);
        // setup() takes the activity through create, start and resume, so the grid exists and is
        // laid out before the asserts.
        AllRecommendVideosActivity activity =
                Robolectric.buildActivity(AllRecommendVideosActivity.class, intent).setup().get();
        assertEquals("热播电影", ((TextView) activity.findViewById(R.id.all_recommend_title)).getText().toString());

        RecyclerView grid = activity.findViewById(R.id.recycler_view_all_recommend_videos);
        assertEquals(11, grid.getAdapter().getItemCount()); // 10 videos + the ad after the 8th
        List<String> titles = new ArrayList<>();
        // Adapter position 8 is the ad slot, so skipping it leaves the ten titles in video order.
        // Positions 0–7 map to videos 0–7, and positions 9–10 map to videos 8–9.
        for (int i = 0; i < 11; i++) {
            if (i != 8) titles.add(text(item(grid, i), R.id.tv_video_title));
        }
        for (int i = 0; i < 10; i++) {
            assertEquals(videos.get(i).getVodName(), titles.get(i));
        }
        // The ad view fills in asynchronously, so the test polls until the container is visible
        // with exactly one child.
        ViewGroup ad = item(grid, 8).findViewById(R.id.ad_container);
        waitUntil(() -> ad.getVisibility() == View.VISIBLE && ad.getChildCount() == 1);
        // a rebind while the grid scrolls hides the slot; the next one shows the ad again
        VideoAdapter adapter = (VideoAdapter) grid.getAdapter();
        adapter.setScrolling(true);
        adapter.notifyItemChanged(8, "rebind");
        item(grid, 8);
        adapter.setScrolling(false);
        adapter.notifyItemChanged(8, "rebind");
        assertEquals(View.VISIBLE, item(grid, 8).findViewById(R.id.ad_container).getVisibility());

        // Position 9 comes after the ad, so it holds video 8, and the started player intent must
        // carry that video's id as video_id.
        item(grid, 9).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(videos.get(8).getVodId(), play.getIntExtra("video_id", -1));

        // The search button must open SouActivity, and the back button must finish the screen.
        activity.findViewById(R.id.all_recommend_search).performClick();
        assertEquals(SouActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.all_recommend_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
