// Stand-in for GSYVideoPlayer's player-core type: what PlayerFactory.setPlayManager accepts
// (IjkPlayerManager, Exo2PlayerManager). In the stand-in every core plays through ExoPlayer
// (see GSYVideoManager), so the type carries no methods.
package com.shuyu.gsyvideoplayer.player;

public interface IPlayerManager {
}
