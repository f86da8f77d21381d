// Stand-in for GSYVideoPlayer's PlayerFactory: records the chosen player core. The stand-in
// plays media of every core through ExoPlayer (GSYVideoManager), so the choice changes nothing
// in playback.
package com.shuyu.gsyvideoplayer.player;

public class PlayerFactory {

    private static Class<? extends IPlayerManager> sPlayManager;

    public static void setPlayManager(Class<? extends IPlayerManager> playManager) {
        sPlayManager = playManager;
    }
}
