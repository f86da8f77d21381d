/*
 * Checks App's splash ad preload. After an ad config with app and splash IDs is saved,
 * onAdConfigReady starts a load that is still in flight after one main-looper task. Once the
 * looper is idled, the load has finished with the ad rendered and cached. Clearing then drops both
 * the cached ad and the rendered flag.
 */
package sollenia.sollenia.sp.api;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sollenia.sollenia.sp.ad.AdManager;
import sollenia.sollenia.sp.model.AdConfigResponse;

@RunWith(RobolectricTestRunner.class)
public class AppSplashAdTest {

    @Test
    public void savedConfigPreloadsSplashAdUntilCleared() {
        // App holds this state statically, so it is cleared first to keep an ad cached by an
        // earlier test from satisfying the checks below.
        App.clearCachedSplashAd();
        AdConfigResponse.AdConfigData config = new AdConfigResponse.AdConfigData();
        config.setAppId("5001");
        config.setSplashId("887001");
        AdManager.saveAdConfig(config);

        App.onAdConfigReady();
        // runOneTask runs only the first queued task and leaves later posted steps pending. That
        // makes the in-between loading state observable.
        shadowOf(getMainLooper()).runOneTask(); // the SDK has started; the load is under way
        assertTrue(App.isSplashAdLoading());
        assertNull(App.getCachedSplashAd());

        // idle() runs every remaining queued task, which completes the load.
        shadowOf(getMainLooper()).idle();
        assertFalse(App.isSplashAdLoading());
        assertTrue(App.isSplashAdRendered());
        assertNotNull(App.getCachedSplashAd());

        App.clearCachedSplashAd();
        assertNull(App.getCachedSplashAd());
        assertFalse(App.isSplashAdRendered());
    }
}
