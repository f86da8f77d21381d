package sollenia.sollenia.sp.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.orhanobut.hawk.Hawk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sollenia.sollenia.sp.model.AdConfigResponse;

/** AdManager's rules as the splash screen combines them (JiujiuqdActivity.enterApp). */
@RunWith(RobolectricTestRunner.class)
public class SplashAdRuleTest {

    private static boolean splashScreenShowsAd() {
        return AdManager.hasAdConfig() && !AdManager.isFirstLaunch();
    }

    @Test
    public void splashAdOnlyOnceAConfigWasSaved() {
        // first launch: nothing saved yet
        assertFalse(splashScreenShowsAd());
        AdManager.saveAdConfig(null);
        assertFalse(splashScreenShowsAd());

        AdConfigResponse.AdConfigData config = new AdConfigResponse.AdConfigData();
        config.setAppId("5001");
        config.setSplashId("887001");
        AdManager.saveAdConfig(config);

        // next launch: Hawk is set up again over the same storage
        Hawk.init(RuntimeEnvironment.getApplication()).build();
        assertTrue(splashScreenShowsAd());
        assertEquals("887001", AdManager.getAdConfig().getSplashId());
    }
}
