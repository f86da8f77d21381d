/*
 * Robolectric tests follow the launch path through the splash activity JiujiuqdActivity. They
 * cover the consent dialog, the API address and white flag fetched from a config server named in
 * the manifest meta-data, the splash ad, and the three tabs of MainActivity. setUp starts a
 * StubServer and writes its address into the app's CONFIG_SERVER_URL meta-data. It also sets
 * ApiClient to a different address, so a test can see the splash replace it. Tests advance the
 * main looper with waitFor, idleFor or settled, and most end with settled() so the splash's
 * background work finishes before the next test. Static state such as JiujiuqdActivity.WHITE, the
 * saved ad config, App's cached splash ad and TTAdSdk's ready flag is set by the tests that need
 * it.
 */
package sollenia.sollenia.sp.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sollenia.sollenia.sp.fragment.HomeFragmentTest.item;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.sdk.openadsdk.TTAdSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.ad.AdManager;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.api.App;
import sollenia.sollenia.sp.fragment.HomeFragment;
import sollenia.sollenia.sp.fragment.MyFragment;
import sollenia.sollenia.sp.fragment.RecommendFragment;
import sollenia.sollenia.sp.model.AdConfigResponse;
import stubs.server.StubServer;

/** Issue 8: consent, config server, splash ad and the main screen's tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private StubServer server;
    private Application app;
    private Bundle metaData;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        app = RuntimeEnvironment.getApplication();
        // The mutable package info is edited in place, so meta-data put here is what the app later
        // reads back from the package manager.
        metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
        metaData.putString("CONFIG_SERVER_URL", server.baseUrl());
        // An address other than the server's, so
        // splashTakesApiAddressAndWhiteFlagFromConfigServerThenEntersMain can prove the splash
        // replaced it.
        ApiClient.updateBaseUrl("http://unset.example");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Checks once before stepping, then up to 400 rounds of 50 ms looper time plus 5 ms real
     * sleep, i.e. at most 20 s of looper time, before failing.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean ok = done.getAsBoolean();
        for (int i = 0; i < 400 && !ok; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
            ok = done.getAsBoolean();
        }
        assertTrue(ok);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call consumes one started
     * activity, and a false result may have dropped an intent for another screen.
     */
    private boolean started(Class<?> type) {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(type.getName());
    }

    /** Lets the splash's background work (data preload, ad config, App's splash-ad preload) end. */
    private static void settled() throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertFalse(App.isSplashAdLoading());
    }

    /**
     * Stores the consent flag the splash reads, so tests that call this skip the dialog like a
     * later launch.
     */
    private void agree() {
        app.getSharedPreferences("AgreementPrefs", 0).edit().putBoolean("user_agreed", true).apply();
    }

    @Test
    public void consentDialogOnFirstLaunchOnlyAndItsAgreementRows() throws Exception {
        // No consent flag is stored yet, so this first launch must show the dialog.
        JiujiuqdActivity splash = Robolectric.buildActivity(JiujiuqdActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        // Each agreement row opens XyActivity, with txtname telling it which text to show.
        dialog.findViewById(R.id.user_agreement_layout).performClick();
        Intent page = shadowOf(splash).getNextStartedActivity();
        assertEquals(XyActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("用户协议", page.getStringExtra("txtname"));
        dialog.findViewById(R.id.privacy_policy_layout).performClick();
        assertEquals("隐私政策", shadowOf(splash).getNextStartedActivity().getStringExtra("txtname"));

        // The positive button stores the flag and lets the splash go on to MainActivity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getSharedPreferences("AgreementPrefs", 0).getBoolean("user_agreed", false));
        waitFor(() -> started(MainActivity.class));

        // Dialogs are forgotten first, so a null below means the second launch showed none at all.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(JiujiuqdActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        settled();
    }

    @Test
    public void splashTakesApiAddressAndWhiteFlagFromConfigServerThenEntersMain() throws Exception {
        agree();
        // The channel value is read from meta-data like the config server address.
        metaData.putString("UMENG_CHANNEL", "review"); // the stub config server's white flag 0
        JiujiuqdActivity splash = Robolectric.buildActivity(JiujiuqdActivity.class).setup().get();
        waitFor(() -> started(MainActivity.class));
        // The splash replaced ApiClient's address with the one the config server returned.
        assertEquals(server.baseUrl(), ApiClient.BASE_URL);
        assertEquals(0, JiujiuqdActivity.WHITE);
        // No ad view was added to the container on this launch.
        assertEquals(0, ((ViewGroup) splash.findViewById(R.id.splash_ad_container)).getChildCount());
        settled();
    }

    @Test
    public void laterLaunchShowsSplashAdThenMain() throws Exception {
        agree();
        Robolectric.buildActivity(JiujiuqdActivity.class).setup();
        waitFor(() -> started(MainActivity.class));
        // The first launch only saves the config and enters MainActivity; the ad that App then
        // preloads is what the second launch below shows.
        waitFor(App::isSplashAdRendered); // App preloads the splash ad once the config is saved

        JiujiuqdActivity splash = Robolectric.buildActivity(JiujiuqdActivity.class).setup().get();
        ViewGroup adContainer = splash.findViewById(R.id.splash_ad_container);
        waitFor(() -> adContainer.getChildCount() == 1);
        assertEquals(View.VISIBLE, adContainer.getVisibility());
        // While the ad shows, the splash's own content is hidden and MainActivity is not started
        // yet.
        assertEquals(View.GONE, splash.findViewById(R.id.splash_content).getVisibility());
        assertFalse(started(MainActivity.class));
        waitFor(() -> started(MainActivity.class)); // the ad's countdown ends
        settled();
    }

    @Test
    public void unreachableConfigServerStillEntersMainThroughOneSplashAd() throws Exception {
        agree();
        int closed;
        // Opening and closing a socket on port 0 yields a port that, once closed, very likely has
        // no listener, so connecting to the config server is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        metaData.putString("CONFIG_SERVER_URL", "http://127.0.0.1:" + closed);
        // A saved ad config makes this look like a later launch, even though the config server
        // cannot be reached.
        AdConfigResponse.AdConfigData config = new AdConfigResponse.AdConfigData();
        config.setAppId("5001");
        config.setSplashId("8001");
        AdManager.saveAdConfig(config); // a later launch, with the ad SDK not started yet
        // Without a cached ad, the splash has to load one itself.
        App.clearCachedSplashAd();
        // TTAdSdk's static ready field is set to false by reflection, so the splash finds the ad
        // SDK not yet started.
        Field ready = TTAdSdk.class.getDeclaredField("ready");
        ready.setAccessible(true);
        ready.set(null, false);

        JiujiuqdActivity splash = Robolectric.buildActivity(JiujiuqdActivity.class).setup().get();
        ViewGroup adContainer = splash.findViewById(R.id.splash_ad_container);
        waitFor(() -> adContainer.getChildCount() > 0);
        // After the first ad appears, a further second of looper time must not add a second ad
        // view.
        idleFor(1000); // the SDK-ready polls that follow load no second ad
        assertEquals(1, adContainer.getChildCount());
        waitFor(() -> started(MainActivity.class));
        settled();
    }

    @Test
    public void tabsSwitchAndInterstitialShowsWithConfig() throws Exception {
        // MainActivity is built directly, so the API address and white flag the splash would set
        // are set here.
        ApiClient.updateBaseUrl(server.baseUrl());
        JiujiuqdActivity.WHITE = 1;
        AdConfigResponse.AdConfigData config = new AdConfigResponse.AdConfigData();
        config.setAppId("5001");
        config.setInsertId("9001");
        AdManager.saveAdConfig(config);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = main.findViewById(android.R.id.content);
        // The content frame holds the tab layout and, once the config with an insert id is read,
        // the interstitial's view as a second child.
        waitFor(() -> content.getChildCount() == 2); // the interstitial over the tabs

        assertTab(main, R.id.nav_home, HomeFragment.class);
        main.findViewById(R.id.nav_my).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTab(main, R.id.nav_my, MyFragment.class);
        main.findViewById(R.id.nav_recommend).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTab(main, R.id.nav_recommend, RecommendFragment.class);
    }

    @Test
    public void homeFunctionButtonsOpenRecommendInDiscoverAndRankingMode() throws Exception {
        ApiClient.updateBaseUrl(server.baseUrl());
        JiujiuqdActivity.WHITE = 0;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView feed = main.findViewById(R.id.recycler_view_recommend);
        // The home feed is loaded from the server asynchronously; six items means it is complete.
        waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getItemCount() == 6);
        int on = main.getColor(R.color.teal_200);
        int off = main.getColor(R.color.light_gray);

        // The feed row at position 1 holds the function buttons, so a button is reached through
        // that row.
        item(feed, 1).findViewById(R.id.all_category_btn).performClick();
        // The recommend fragment's view does not exist until the tab switch has run, so its views
        // are awaited.
        waitFor(() -> main.findViewById(R.id.tv_discover) != null);
        idleFor(400); // the mode is chosen 300 ms after the switch
        assertTab(main, R.id.nav_recommend, RecommendFragment.class);
        // Discover mode: its label uses the highlight colour, ranking uses grey, and only the
        // discover category list is shown.
        assertEquals(on, ((TextView) main.findViewById(R.id.tv_discover)).getCurrentTextColor());
        assertEquals(off, ((TextView) main.findViewById(R.id.tv_ranking)).getCurrentTextColor());
        assertEquals(View.VISIBLE, main.findViewById(R.id.recycler_view_categories_discover).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.recycler_view_categories_ranking).getVisibility());

        // Returning to home first checks that the ranking button works from the home tab as well.
        main.findViewById(R.id.nav_home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTab(main, R.id.nav_home, HomeFragment.class);
        item(feed, 1).findViewById(R.id.ranking_btn).performClick();
        idleFor(400);
        assertTab(main, R.id.nav_recommend, RecommendFragment.class);
        // Ranking mode mirrors the discover checks: its label and list are the active ones.
        assertEquals(on, ((TextView) main.findViewById(R.id.tv_ranking)).getCurrentTextColor());
        assertEquals(off, ((TextView) main.findViewById(R.id.tv_discover)).getCurrentTextColor());
        assertEquals(View.GONE, main.findViewById(R.id.recycler_view_categories_discover).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.recycler_view_categories_ranking).getVisibility());
    }

    /**
     * Moves the looper in 50 ms steps until at least ms is covered; 400 gives 8 steps and 1000
     * gives 20.
     */
    private static void idleFor(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /**
     * Every fragment must be visible exactly when its class is the expected one. Each nav item's
     * second child, its label, must be #00DB00 for the selected tab and black otherwise.
     */
    private static void assertTab(MainActivity main, int navId, Class<? extends Fragment> shown) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            assertEquals(f.getClass() == shown, f.isVisible());
        }
        for (int id : new int[]{R.id.nav_home, R.id.nav_recommend, R.id.nav_my}) {
            TextView text = (TextView) ((LinearLayout) main.findViewById(id)).getChildAt(1);
            assertEquals(id == navId ? Color.parseColor("#00DB00") : Color.BLACK, text.getCurrentTextColor());
        }
    }
}
