/*
 * Runs DataPreloader against a local StubServer. startPreload fetches the navigation and recommend
 * data, then reports completion once. Each consume method then returns its response a single time
 * and null afterwards. The base URL is pointed at the stub in setUp, and the test pumps the main
 * looper while it polls so that posted callbacks can run.
 */
package sollenia.sollenia.sp.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.model.NavResponse;
import sollenia.sollenia.sp.model.RecommendResponse;
import stubs.server.StubServer;

/**
 * The preload the splash screen starts: navigation and recommend data fetched at start and
 * handed to the home screen's consumer once each.
 */
@RunWith(RobolectricTestRunner.class)
public class DataPreloaderTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        // This has to happen before startPreload, so that the preloader's requests go through
        // ApiClient to the stub.
        ApiClient.updateBaseUrl(server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fetchesNavigationAndRecommendAndHandsEachOutOnce() throws Exception {
        AtomicInteger completed = new AtomicInteger();
        DataPreloader preloader = DataPreloader.getInstance();
        preloader.startPreload(new DataPreloader.PreloadCallback() {
            @Override
            public void onPreloadComplete() {
                completed.incrementAndGet();
            }

            @Override
            public void onPreloadFailed(String error) {
                throw new AssertionError(error);
            }
        });
        // Waits up to 500 rounds of 10 ms, running main-thread tasks in each round, until the
        // completion callback has run.
        for (int i = 0; i < 500 && completed.get() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Exactly one completion covers both requests: the callback does not fire once per
        // request.
        assertEquals(1, completed.get());

        NavResponse nav = preloader.consumeNavData();
        assertEquals(1, nav.getCode());
        assertEquals(4, nav.getTypeList().size());
        // The stub's navigation answer has four types, and its first type name is the expected
        // one.
        assertEquals("电影", nav.getTypeList().get(0).getTypeName());
        RecommendResponse recommend = preloader.consumeRecommendData();
        assertEquals(1, recommend.getCode());
        RecommendResponse.RecommendItem banner = recommend.getList().get(0);
        assertEquals("轮播图", banner.getLx());
        // The banner's first video picture URL must begin with the stub's own base URL.
        assertTrue(banner.getVideoList().get(0).getVodPic().startsWith(server.baseUrl()));

        // Each response is handed out only once, so the second consume finds nothing and returns
        // null.
        assertNull(preloader.consumeNavData());
        assertNull(preloader.consumeRecommendData());
    }
}
