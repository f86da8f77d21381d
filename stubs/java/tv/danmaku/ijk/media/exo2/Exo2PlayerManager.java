// Stand-in for GSYVideoPlayer's ExoPlayer core (package of its exo2 module). Chosen through
// PlayerFactory; the stand-in plays every core's media through ExoPlayer (GSYVideoManager).
package tv.danmaku.ijk.media.exo2;

import com.shuyu.gsyvideoplayer.player.IPlayerManager;

public class Exo2PlayerManager implements IPlayerManager {
}
