// Stand-in for GSYVideoPlayer's GSYVideoManager: the one media engine shared by the player views
// (the embedded player and its full-window copy show the same media). The media is handed to
// ExoPlayer, which loads it, reports ready/buffering/ended/errors, position, duration and speed
// from the real file. No picture is drawn: no surface is given to ExoPlayer. Events go, on the
// main thread, to the player view set as listener.
package com.shuyu.gsyvideoplayer;

import android.content.Context;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.shuyu.gsyvideoplayer.listener.GSYMediaPlayerListener;

public class GSYVideoManager implements Player.Listener {

    private static GSYVideoManager sInstance;

    private ExoPlayer mPlayer;
    private GSYMediaPlayerListener mListener;
    /** Set once the current media first became ready; later BUFFERING/READY are buffering. */
    private boolean mPrepared;
    private boolean mBuffering;

    public static synchronized GSYVideoManager instance() {
        if (sInstance == null) {
            sInstance = new GSYVideoManager();
        }
        return sInstance;
    }

    /** Releases the media; the listening player goes back to its normal state. */
    public static void releaseAllVideos() {
        instance().releaseMediaPlayer();
    }

    public GSYMediaPlayerListener listener() {
        return mListener;
    }

    public void setListener(GSYMediaPlayerListener listener) {
        mListener = listener;
    }

    /** Loads url and plays it as soon as it is ready, at the given speed. */
    public void prepare(Context context, String url, float speed, GSYMediaPlayerListener listener) {
        if (mPlayer == null) {
            mPlayer = new ExoPlayer.Builder(context.getApplicationContext())
                    .setLooper(Looper.getMainLooper())
                    .build();
            mPlayer.addListener(this);
            mPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build(), true);
        }
        mListener = listener;
        mPrepared = false;
        mBuffering = false;
        mPlayer.stop();
        mPlayer.setMediaItem(MediaItem.fromUri(url));
        mPlayer.setPlaybackParameters(new PlaybackParameters(speed));
        mPlayer.setPlayWhenReady(true);
        mPlayer.prepare();
    }

    public void start() {
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(true);
        }
    }

    public void pause() {
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(false);
        }
    }

    public void seekTo(long position) {
        if (mPlayer != null) {
            mPlayer.seekTo(position);
        }
    }

    public void setSpeed(float speed) {
        if (mPlayer != null) {
            mPlayer.setPlaybackParameters(new PlaybackParameters(speed));
        }
    }

    public void releaseMediaPlayer() {
        if (mPlayer != null) {
            mPlayer.removeListener(this);
            mPlayer.release();
            mPlayer = null;
        }
        mPrepared = false;
        mBuffering = false;
        GSYMediaPlayerListener listener = mListener;
        mListener = null;
        if (listener != null) {
            listener.onVideoReleased();
        }
    }

    public long getCurrentPosition() {
        return mPlayer != null ? mPlayer.getCurrentPosition() : 0;
    }

    public long getDuration() {
        if (mPlayer == null) {
            return 0;
        }
        long duration = mPlayer.getDuration();
        return duration == C.TIME_UNSET ? 0 : duration;
    }

    public int getVideoWidth() {
        Format format = videoFormat(mPlayer);
        return format != null ? format.width : 0;
    }

    public int getVideoHeight() {
        Format format = videoFormat(mPlayer);
        return format != null ? format.height : 0;
    }

    /**
     * The format of the media's first video track, read from the container whether or not a
     * decoder took the track; null before the tracks are known or without a video track.
     */
    private static Format videoFormat(Player player) {
        if (player == null) {
            return null;
        }
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() == C.TRACK_TYPE_VIDEO && group.length > 0) {
                return group.getTrackFormat(0);
            }
        }
        return null;
    }

    // ExoPlayer events, on the main looper

    @Override
    public void onPlaybackStateChanged(int state) {
        if (mListener == null) {
            return;
        }
        if (state == Player.STATE_READY) {
            if (!mPrepared) {
                mPrepared = true;
                mListener.onPrepared();
            } else if (mBuffering) {
                mBuffering = false;
                mListener.onBufferingChanged(false);
            }
        } else if (state == Player.STATE_BUFFERING) {
            if (mPrepared && !mBuffering) {
                mBuffering = true;
                mListener.onBufferingChanged(true);
            }
        } else if (state == Player.STATE_ENDED) {
            mBuffering = false;
            mListener.onAutoCompletion();
        }
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        if (!playWhenReady && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS
                && mListener != null) {
            mListener.onAudioFocusLoss();
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        mPrepared = false;
        mBuffering = false;
        if (mListener != null) {
            mListener.onError(error.errorCode, 0);
        }
    }
}
