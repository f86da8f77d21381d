/*
 * Starts a local StubServer and writes its address into the app's manifest metadata as
 * CONFIG_SERVER_URL. It then runs the config request and, after updateBaseUrl, a navigation
 * request against the same server. Each Retrofit answer is captured in an AtomicReference. waitFor
 * pumps the main looper until the reference is set, which also lets the test record which thread
 * ran the callback.
 */
package sollenia.sollenia.sp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import sollenia.sollenia.sp.model.BaseUrlResponse;
import sollenia.sollenia.sp.model.NavResponse;
import stubs.server.StubServer;

/**
 * The config server is the manifest's CONFIG_SERVER_URL; its answer, passed to updateBaseUrl as
 * the splash screen does, points the API at the server, and answers arrive on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        // The metadata is changed through the shadow's mutable package info in setUp, so the
        // server address is in place before the test first asks ApiClient for the config service.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("CONFIG_SERVER_URL", server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void configAnswerPointsTheApiAtTheServerWithCallbacksOnTheMainThread() throws Exception {
        AtomicReference<Response<BaseUrlResponse>> config = new AtomicReference<>();
        AtomicReference<Thread> callbackThread = new AtomicReference<>();
        ApiClient.getConfigApiService().getWhiteServer("default").enqueue(new Callback<BaseUrlResponse>() {
            @Override
            public void onResponse(Call<BaseUrlResponse> call, Response<BaseUrlResponse> response) {
                callbackThread.set(Thread.currentThread());
                config.set(response);
            }

            @Override
            public void onFailure(Call<BaseUrlResponse> call, Throwable t) {
                // The error is raised while waitFor idles the main looper, so a failed request
                // fails the test at once instead of waiting out the timeout.
                throw new AssertionError(t);
            }
        });
        waitFor(config);
        // The callback must have run on the main looper's thread, the thread on which idle()
        // executes posted tasks.
        assertSame(Looper.getMainLooper().getThread(), callbackThread.get());
        assertEquals(1, config.get().body().getActualWhite());

        // a trailing slash is dropped: callers append "/path"
        ApiClient.updateBaseUrl(config.get().body().getActualUrl() + "/");
        assertEquals(server.baseUrl(), ApiClient.BASE_URL);

        AtomicReference<Response<NavResponse>> nav = new AtomicReference<>();
        ApiClient.getApiService().getNavigationData().enqueue(new Callback<NavResponse>() {
            @Override
            public void onResponse(Call<NavResponse> call, Response<NavResponse> response) {
                nav.set(response);
            }

            @Override
            public void onFailure(Call<NavResponse> call, Throwable t) {
                throw new AssertionError(t);
            }
        });
        waitFor(nav);
        assertEquals(1, nav.get().body().getCode());
        // This only checks for at least four type entries; DataPreloaderTest pins the exact count
        // and the first name.
        assertTrue(nav.get().body().getTypeList().size() >= 4);
    }

    /**
     * Waits up to 500 rounds of 10 ms, about five seconds. Each round runs posted main-thread
     * tasks so a callback delivered there can fill ref; the test fails if nothing arrives.
     */
    static void waitFor(AtomicReference<?> ref) throws InterruptedException {
        for (int i = 0; i < 500 && ref.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no answer", ref.get() != null);
    }
}
