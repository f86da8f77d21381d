/*
 * Saves an ad configuration object in Hawk key-value storage and reads it back. It also keeps a
 * boolean flag recording that a configuration has been saved at least once. Only saveAdConfig
 * writes, storing the config and, on the first save, the flag. The other three methods only read,
 * so isFirstLaunch keeps returning true until saveAdConfig has been called with a non-null config.
 */
package sollenia.sollenia.sp.ad;

import android.util.Log;

import com.orhanobut.hawk.Hawk;

import sollenia.sollenia.sp.model.AdConfigResponse;

public class AdManager {
    private static final String TAG = "hhhssaa321336699";
    private static final String KEY_AD_CONFIG = "ad_config";
    private static final String KEY_AD_CONFIG_SAVED = "ad_config_saved";

    /**
     * 保存广告配置
     */
    public static void saveAdConfig(AdConfigResponse.AdConfigData config) {
        Log.d(TAG, "saveAdConfig 被调用, config=" + (config != null ? "非空" : "空"));
        
        // A null config returns before any write, so neither the stored config nor the saved flag
        // changes.
        if (config == null) {
            Log.d(TAG, "saveAdConfig: config为空，不保存");
            return;
        }
        
        Log.d(TAG, "saveAdConfig: appId=" + config.getAppId() + ", splashId=" + config.getSplashId());
        
        // 检查是否首次保存
        boolean containsSaved = Hawk.contains(KEY_AD_CONFIG_SAVED);
        // Hawk.get with a default yields false when the key is absent, so isFirst is true when the
        // flag is missing or holds false.
        boolean savedValue = Hawk.get(KEY_AD_CONFIG_SAVED, false);
        boolean isFirst = !containsSaved || !savedValue;
        Log.d(TAG, "saveAdConfig: containsSaved=" + containsSaved + ", savedValue=" + savedValue + ", isFirst=" + isFirst);
        
        // Overwrites any config stored earlier; the flag is written only on the first save,
        // because once it is true it never needs rewriting.
        Hawk.put(KEY_AD_CONFIG, config);
        Log.d(TAG, "saveAdConfig: 配置已保存到Hawk");
        
        if (isFirst) {
            Hawk.put(KEY_AD_CONFIG_SAVED, true);
            Log.d(TAG, "saveAdConfig: 首次保存，已设置 KEY_AD_CONFIG_SAVED=true");
        }
    }

    /**
     * 获取广告配置
     */
    public static AdConfigResponse.AdConfigData getAdConfig() {
        AdConfigResponse.AdConfigData config = Hawk.get(KEY_AD_CONFIG, null);
        Log.d(TAG, "getAdConfig: " + (config != null ? 
            "appId=" + config.getAppId() + ", splashId=" + config.getSplashId() : "null"));
        return config;
    }

    /**
     * 检查是否有广告配置
     */
    public static boolean hasAdConfig() {
        boolean contains = Hawk.contains(KEY_AD_CONFIG);
        AdConfigResponse.AdConfigData config = Hawk.get(KEY_AD_CONFIG, null);
        // Requires both that the key exists and that the read value is non-null, so a key holding
        // null counts as no config.
        boolean result = contains && config != null;
        Log.d(TAG, "hasAdConfig: contains=" + contains + ", configNotNull=" + (config != null) + ", result=" + result);
        return result;
    }

    /**
     * 判断是否首次启动应用
     */
    public static boolean isFirstLaunch() {
        boolean contains = Hawk.contains(KEY_AD_CONFIG_SAVED);
        boolean savedValue = Hawk.get(KEY_AD_CONFIG_SAVED, false);
        // Same test as isFirst in saveAdConfig: true when the flag is absent or false.
        boolean result = !contains || !savedValue;
        Log.d(TAG, "isFirstLaunch: contains=" + contains + ", savedValue=" + savedValue + ", result=" + result);
        return result;
    }
}
