// Stand-in for GSYVideoPlayer's link from the media engine (GSYVideoManager) to the player view
// that shows it. Each method is called on the main thread.
package com.shuyu.gsyvideoplayer.listener;

public interface GSYMediaPlayerListener {
    /** The media is ready for the first time after prepare. */
    void onPrepared();

    /** Buffering started (true) or ended (false) after the media was prepared. */
    void onBufferingChanged(boolean buffering);

    /** The media played to its end. */
    void onAutoCompletion();

    /** The media failed to load or play. */
    void onError(int what, int extra);

    /** Playback stopped because another app took the audio focus. */
    void onAudioFocusLoss();

    /** The engine released the media. */
    void onVideoReleased();
}
