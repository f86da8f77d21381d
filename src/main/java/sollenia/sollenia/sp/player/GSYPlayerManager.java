/*
 * Keeps one process-wide choice of playback engine for GSYVideoPlayer and registers the matching
 * manager class with PlayerFactory. switchPlayerCore normalises its argument, calls setPlayManager
 * and records the choice in the static currentPlayerType. getCurrentPlayerType, isUsingIjk and
 * isUsingExo read that choice back. init and initWithNhParam are entry points that delegate to
 * switchPlayerCore, and release only null-checks and releases a given player view.
 */
package sollenia.sollenia.sp.player;

import android.util.Log;

import com.shuyu.gsyvideoplayer.player.IjkPlayerManager;
import com.shuyu.gsyvideoplayer.player.PlayerFactory;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import tv.danmaku.ijk.media.exo2.Exo2PlayerManager;

/**
 * GSYVideoPlayer 播放器核心管理类
 * 支持 ExoPlayer 和 IJKPlayer 切换
 */
public class GSYPlayerManager {
    private static final String TAG = "GSYPlayerManager";

    // 播放器类型常量
    public static final String PLAYER_IJK = "ijk";
    public static final String PLAYER_EXO = "exo";

    // 当前播放器类型
    private static String currentPlayerType = PLAYER_EXO;

    /**
     * 切换播放器内核
     * @param playerType 播放器类型 (ijk/exo)
     */
    public static void switchPlayerCore(String playerType) {
        // 处理空/null参数：默认Exo
        String finalType = (playerType == null || playerType.isEmpty()) ? PLAYER_EXO : playerType.toLowerCase();

        // The argument is lowercased first, so "IJK" or "Ijk" also selects IJK; any other text,
        // such as "exo2" or a typo, takes the else branch and selects Exo.
        if (PLAYER_IJK.equals(finalType)) {
            // 切换到IJKPlayer
            PlayerFactory.setPlayManager(IjkPlayerManager.class);
            // The stored value is always one of the two constants and never the raw argument, so
            // the isUsing checks compare exactly.
            currentPlayerType = PLAYER_IJK;
            Log.d(TAG, "切换到IJKPlayer内核");
        } else {
            // 切换到ExoPlayer（空参数/无效参数默认走Exo）
            PlayerFactory.setPlayManager(Exo2PlayerManager.class);
            currentPlayerType = PLAYER_EXO;
            Log.d(TAG, "切换到ExoPlayer内核");
        }
    }

    /**
     * 获取当前播放器类型
     */
    public static String getCurrentPlayerType() {
        return currentPlayerType;
    }

    /**
     * 初始化播放器，默认为Exo内核
     */
    public static void init() {
        // 默认使用ExoPlayer内核
        switchPlayerCore(PLAYER_EXO);
    }

    /**
     * 根据外部传入的nh参数切换播放器内核
     */
    public static void initWithNhParam(String nhParam) {
        Log.d("nh556892", "根据nh参数切换内核: " + nhParam);
        // A null, empty or unrecognised value ends up on Exo.
        switchPlayerCore(nhParam);
    }

    /**
     * 释放播放器资源
     */
    public static void release(StandardGSYVideoPlayer videoPlayer) {
        if (videoPlayer != null) {
            videoPlayer.release();
        }
    }

    /**
     * 检查是否使用IJKPlayer
     */
    public static boolean isUsingIjk() {
        return PLAYER_IJK.equals(currentPlayerType);
    }

    /**
     * 检查是否使用ExoPlayer
     */
    public static boolean isUsingExo() {
        return PLAYER_EXO.equals(currentPlayerType);
    }
}
