// Stand-in for ijkplayer's IjkMediaPlayer (the library and its native code are not served by any
// registry). The media is handed on to ExoPlayer, which loads it and reports prepared, buffering,
// completion, errors, position, duration and speed from the real file; events reach the
// listeners on the main thread. Options are kept; only "start-on-prepared" (player category,
// default 1) changes anything: with 0 the media waits for start() once prepared. The display's
// surface is handed to ExoPlayer, but no decoder needs to draw on it. Nothing native is loaded.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class IjkMediaPlayer {

    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;

    public static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;

    /** what of onError: an error ExoPlayer reported (extra: its error code). */
    public static final int MEDIA_ERROR_UNKNOWN = 1;

    /**
     * ijkplayer declares these listener types in IMediaPlayer, where they take an IMediaPlayer;
     * here they sit on this class and take an IjkMediaPlayer.
     */
    public interface OnPreparedListener {
        void onPrepared(IjkMediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(IjkMediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(IjkMediaPlayer mp, int what, int extra);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(IjkMediaPlayer mp, int percent);
    }

    public interface OnInfoListener {
        boolean onInfo(IjkMediaPlayer mp, int what, int extra);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IjkMediaPlayer mp, int width, int height, int sarNum, int sarDen);
    }

    /** Options by "category:name". */
    private final Map<String, Long> mOptions = new HashMap<>();

    private Context mContext;
    private Uri mUri;
    private Map<String, String> mHeaders;
    private SurfaceHolder mSurfaceHolder;
    private ExoPlayer mPlayer;
    private boolean mPrepared;
    private boolean mBuffering;
    private int mVideoWidth;
    private int mVideoHeight;

    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnInfoListener mOnInfoListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;

    public IjkMediaPlayer() {
    }

    /** No native library to load: ExoPlayer plays the media. */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    /**
     * Empty here; in ijkplayer this is a native profiling call.
     */
    public static void native_profileBegin(String libName) {
    }

    public void setOption(int category, String name, long value) {
        mOptions.put(category + ":" + name, value);
    }

    public void setDisplay(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        if (mPlayer != null) {
            mPlayer.setVideoSurfaceHolder(holder);
        }
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
        setDataSource(context, uri, null);
    }

    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        if (uri == null || uri.getScheme() == null) {
            throw new IOException("Unsupported data source: " + uri);
        }
        mContext = context.getApplicationContext();
        mUri = uri;
        mHeaders = headers;
    }

    public void prepareAsync() {
        if (mUri == null) {
            throw new IllegalStateException("prepareAsync called before setDataSource");
        }
        release();
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true);
        if (mHeaders != null) {
            httpFactory.setDefaultRequestProperties(mHeaders);
        }
        mPlayer = new ExoPlayer.Builder(mContext)
                .setLooper(Looper.getMainLooper())
                .setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(mContext, httpFactory)))
                .build();
        mPlayer.addListener(mListener);
        if (mSurfaceHolder != null) {
            mPlayer.setVideoSurfaceHolder(mSurfaceHolder);
        }
        mPrepared = false;
        mBuffering = false;
        Long startOnPrepared = mOptions.get(OPT_CATEGORY_PLAYER + ":start-on-prepared");
        mPlayer.setPlayWhenReady(startOnPrepared == null || startOnPrepared != 0);
        mPlayer.setMediaItem(MediaItem.fromUri(mUri));
        mPlayer.prepare();
    }

    public void start() {
        if (mPlayer != null) {
            if (mPlayer.getPlaybackState() == Player.STATE_ENDED) {
                mPlayer.seekTo(0);
            }
            mPlayer.setPlayWhenReady(true);
        }
    }

    public void pause() {
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(false);
        }
    }

    public void stop() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPrepared = false;
        }
    }

    /**
     * ijkplayer's release also drops every listener, but this one keeps the listener fields, so
     * prepareAsync can release the previous ExoPlayer and still report to them.
     */
    public void release() {
        if (mPlayer != null) {
            mPlayer.removeListener(mListener);
            mPlayer.release();
            mPlayer = null;
        }
        mPrepared = false;
    }

    public void seekTo(long msec) {
        if (mPlayer != null) {
            mPlayer.seekTo(msec);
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

    /** Started and not paused, until the end or an error. */
    public boolean isPlaying() {
        if (mPlayer == null || !mPlayer.getPlayWhenReady()) {
            return false;
        }
        int state = mPlayer.getPlaybackState();
        return state == Player.STATE_READY || state == Player.STATE_BUFFERING;
    }

    public void setSpeed(float speed) {
        if (mPlayer != null) {
            mPlayer.setPlaybackParameters(new PlaybackParameters(speed));
        }
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    private void videoSizeChanged(int width, int height) {
        if (width > 0 && height > 0 && (width != mVideoWidth || height != mVideoHeight)) {
            mVideoWidth = width;
            mVideoHeight = height;
            if (mOnVideoSizeChangedListener != null) {
                // The sample aspect ratio is always sent as 1:1, where ijkplayer reports the
                // stream's own.
                mOnVideoSizeChangedListener.onVideoSizeChanged(this, width, height, 1, 1);
            }
        }
    }

    private void info(int what) {
        if (mOnInfoListener != null) {
            mOnInfoListener.onInfo(this, what, 0);
        }
    }

    /** ExoPlayer's events, on the main looper, turned into ijkplayer's. */
    private final Player.Listener mListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            if (state == Player.STATE_READY) {
                if (!mPrepared) {
                    mPrepared = true;
                    // The size the container declares, known before any frame is decoded.
                    for (Tracks.Group group : mPlayer.getCurrentTracks().getGroups()) {
                        if (group.getType() == C.TRACK_TYPE_VIDEO && group.length > 0) {
                            Format format = group.getTrackFormat(0);
                            videoSizeChanged(format.width, format.height);
                            break;
                        }
                    }
                    if (mOnPreparedListener != null) {
                        mOnPreparedListener.onPrepared(IjkMediaPlayer.this);
                    }
                } else if (mBuffering) {
                    mBuffering = false;
                    info(MEDIA_INFO_BUFFERING_END);
                }
            } else if (state == Player.STATE_BUFFERING) {
                if (mPrepared && !mBuffering) {
                    mBuffering = true;
                    info(MEDIA_INFO_BUFFERING_START);
                }
            } else if (state == Player.STATE_ENDED) {
                mBuffering = false;
                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(IjkMediaPlayer.this);
                }
            }
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            if (mOnBufferingUpdateListener != null && mPlayer != null) {
                mOnBufferingUpdateListener.onBufferingUpdate(IjkMediaPlayer.this, mPlayer.getBufferedPercentage());
            }
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            videoSizeChanged(videoSize.width, videoSize.height);
        }

        @Override
        public void onRenderedFirstFrame() {
            info(MEDIA_INFO_VIDEO_RENDERING_START);
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            mPrepared = false;
            mBuffering = false;
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(IjkMediaPlayer.this, MEDIA_ERROR_UNKNOWN, error.errorCode);
            }
        }
    };
}
