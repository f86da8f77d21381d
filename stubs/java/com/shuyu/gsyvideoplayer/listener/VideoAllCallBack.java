// Stand-in for GSYVideoPlayer's VideoAllCallBack: the player events a page listens to, each
// called on the main thread with the media url. Only the events the stand-in player sends.
package com.shuyu.gsyvideoplayer.listener;

public interface VideoAllCallBack {
    void onStartPrepared(String url, Object... objects);

    void onPrepared(String url, Object... objects);

    void onClickStartThumb(String url, Object... objects);

    void onAutoComplete(String url, Object... objects);

    void onPlayError(String url, Object... objects);
}
