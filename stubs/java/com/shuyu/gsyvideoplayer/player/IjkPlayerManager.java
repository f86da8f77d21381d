// Stand-in for GSYVideoPlayer's ijkplayer core. Chosen through PlayerFactory; the stand-in
// plays every core's media through ExoPlayer (GSYVideoManager).
package com.shuyu.gsyvideoplayer.player;

public class IjkPlayerManager implements IPlayerManager {
}
