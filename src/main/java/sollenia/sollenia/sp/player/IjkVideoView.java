/*
 * Wraps one IjkMediaPlayer in a FrameLayout that holds a full-size SurfaceView. It tracks playback
 * in currentState, which holds one of the STATE_ constants, and forwards native events to two
 * optional listeners. A static block loads the native libraries when the class loads, and
 * isAvailable reports whether that worked. setVideoPath builds a new player through initPlayer,
 * sets the source and prepares it asynchronously; the prepared callback then sets isPrepared and
 * starts playback if playWhenReady is set. A surface callback attaches or detaches the display as
 * the surface comes and goes, so the player and the surface can appear in either order.
 */
package sollenia.sollenia.sp.player;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.Map;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 基于IjkPlayer的视频播放View
 * 支持硬解、播放状态管理、错误处理
 */
public class IjkVideoView extends FrameLayout {
    private static final String TAG = "IjkVideoView";

    // 视频播放状态
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_COMPLETED = 5;
    public static final int STATE_ERROR = 6;

    // 核心组件
    private SurfaceView surfaceView;
    private IjkMediaPlayer ijkMediaPlayer;

    // 播放状态
    private String videoUrl;
    /**
     * Gates start(): it is true only between the prepared callback and the next initPlayer, stop
     * or release.
     */
    private boolean isPrepared = false;
    /**
     * Defaults to true, so a new source plays as soon as it is prepared. An early start() sets it
     * back to true, and only setPlayWhenReady(false) turns it off.
     */
    private boolean playWhenReady = true;
    /**
     * Written by the player callbacks and the control methods. pause() moves it to STATE_PAUSED,
     * and stop() and release() move it to STATE_IDLE.
     */
    private int currentState = STATE_IDLE;

    // 监听器

    private OnPlayerStateListener playerStateListener;
    private OnErrorListener errorListener;

    // 静态标志位记录native库是否加载成功
    private static boolean isNativeLibLoaded = false;

    public IjkVideoView(Context context) {
        super(context);
        init(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    // 提供静态方法供外部检查可用性
    public static boolean isAvailable() {
        return isNativeLibLoaded;
    }

    private void init(Context context) {
        setBackgroundColor(Color.BLACK);

        // 初始化SurfaceView（适配IjkPlayer渲染）
        surfaceView = new SurfaceView(context);
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                Gravity.CENTER
        );
        // The black background shows wherever the video frame does not cover the view.
        addView(surfaceView, params);

        // 监听Surface状态变化
        surfaceView.getHolder().addCallback(new android.view.SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(android.view.SurfaceHolder holder) {
                // Handles a player created before the surface existed: the player is bound to the
                // surface here once it appears.
                if (ijkMediaPlayer != null) {
                    ijkMediaPlayer.setDisplay(holder); // IjkPlayer渲染到SurfaceView
                }
            }

            @Override
            public void surfaceChanged(android.view.SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(android.view.SurfaceHolder holder) {
                if (ijkMediaPlayer != null) {
                    // Unbinding keeps the player from drawing to a surface that is gone; a later
                    // surfaceCreated binds it again.
                    ijkMediaPlayer.setDisplay(null); // 解绑Surface
                }
            }
        });
    }

    // 使用静态代码块加载native库
    static {
        try {
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
            isNativeLibLoaded = true;
            Log.d(TAG, "IJKPlayer native库加载成功");
        } catch (Exception e) {
            Log.e(TAG, "IJKPlayer native库加载失败: " + e.getMessage());
            isNativeLibLoaded = false;
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "IJKPlayer native库链接失败: " + e.getMessage());
            isNativeLibLoaded = false;
        }
    }

    /**
     * 初始化IjkPlayer
     */
    private void initPlayer() {
        // 释放已存在的播放器
        if (ijkMediaPlayer != null) {
            // Frees the previous native player before the field is replaced, so calling
            // setVideoPath repeatedly leaves only one player alive.
            ijkMediaPlayer.release();
        }
        // 新播放器尚未准备完成
        isPrepared = false;

        // Each source gets a new player. The listeners below read this view's fields when an event
        // fires, so later listener or flag changes still take effect.
        ijkMediaPlayer = new IjkMediaPlayer();

        // 配置播放器参数
        // 硬解优化
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 1);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 1);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 1);
        // 播放优化
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
        // With start-on-prepared off, the player waits after preparing, and the prepared listener
        // decides from playWhenReady whether to call start().
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http-detect-range-support", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48);

        // 缓冲优化
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-buffer-size", 1024 * 1024);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min-frames", 100);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-fps", 60);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 1);

        // 监听准备完成
        ijkMediaPlayer.setOnPreparedListener(player -> {
            // isPrepared is set before onPrepared runs, so a listener that calls start() from
            // inside onPrepared actually starts playback.
            isPrepared = true;
            currentState = STATE_PREPARED;
            if (playerStateListener != null) {
                playerStateListener.onPrepared();
            }
            // When playWhenReady is true, onPlayingChanged(true) follows right after onPrepared,
            // through start().
            if (playWhenReady) {
                start();
            }
        });

        // 监听播放完成
        ijkMediaPlayer.setOnCompletionListener(player -> {
            currentState = STATE_COMPLETED;
            if (playerStateListener != null) {
                playerStateListener.onCompletion();
            }
        });

        // 监听错误
        ijkMediaPlayer.setOnErrorListener((player, what, extra) -> {
            currentState = STATE_ERROR;
            Log.e(TAG, "IJK播放错误: what=" + what + ", extra=" + extra);
            if (errorListener != null) {
                errorListener.onError(what, extra);
            }
            // Reports the error as handled to the player after the state and listener are updated.
            return true; // 错误已处理
        });

        // 监听缓冲更新
        ijkMediaPlayer.setOnBufferingUpdateListener((player, percent) -> {
            if (playerStateListener != null) {
                playerStateListener.onBufferingUpdate(percent);
            }
        });

        // 监听信息（缓冲、渲染等）
        ijkMediaPlayer.setOnInfoListener((player, what, extra) -> {
            if (what == IjkMediaPlayer.MEDIA_INFO_BUFFERING_START) {
                // 开始缓冲
                if (playerStateListener != null) {
                    playerStateListener.onBufferingStart();
                }
            } else if (what == IjkMediaPlayer.MEDIA_INFO_BUFFERING_END) {
                // 缓冲结束
                if (playerStateListener != null) {
                    playerStateListener.onBufferingEnd();
                }
            } else if (what == IjkMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                // 开始渲染
                if (playerStateListener != null) {
                    playerStateListener.onRenderingStart();
                }
            }
            // Returning false leaves the event unconsumed; info codes other than the three above
            // are ignored.
            return false;
        });

        // 监听视频尺寸变化
        ijkMediaPlayer.setOnVideoSizeChangedListener((player, width, height, sarNum, sarDen) -> {
            if (playerStateListener != null) {
                // sarNum and sarDen are dropped, so the listener gets the raw decoded width and
                // height with no aspect-ratio correction.
                playerStateListener.onVideoSizeChanged(width, height);
            }
        });

        // 设置SurfaceView用于渲染
        if (surfaceView.getHolder().getSurface() != null) {
            // Binds now when the holder reports a surface; otherwise surfaceCreated binds it
            // later.
            ijkMediaPlayer.setDisplay(surfaceView.getHolder());
        }
    }

    /**
     * 设置视频源
     */
    public void setVideoPath(String path) {
        videoUrl = path;
        // initPlayer resets isPrepared, so the old source cannot be started while the new one
        // prepares.
        initPlayer();
        try {
            ijkMediaPlayer.setDataSource(getContext(), Uri.parse(path));
            // STATE_PREPARING is set only after setDataSource succeeds. On IOException the state
            // becomes STATE_ERROR and the listener gets what = -1 and extra = -1.
            currentState = STATE_PREPARING;
            ijkMediaPlayer.prepareAsync(); // 异步准备
        } catch (IOException e) {
            Log.e(TAG, "设置数据源失败: " + e.getMessage());
            currentState = STATE_ERROR;
            if (errorListener != null) {
                errorListener.onError(-1, -1);
            }
        }
    }

    /**
     * 带请求头的视频源
     */
    public void setVideoPath(String path, Map<String, String> headers) {
        videoUrl = path;
        initPlayer();
        try {
            // Same flow as the one-argument overload, with the headers sent along with the request
            // for the URI.
            ijkMediaPlayer.setDataSource(getContext(), Uri.parse(path), headers);
            currentState = STATE_PREPARING;
            ijkMediaPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e(TAG, "设置数据源失败: " + e.getMessage());
            currentState = STATE_ERROR;
            if (errorListener != null) {
                errorListener.onError(-1, -1);
            }
        }
    }

    /**
     * 开始播放
     */
    public void start() {
        // Before preparation this only sets playWhenReady, and the prepared callback starts
        // playback later.
        if (ijkMediaPlayer != null && isPrepared) {
            ijkMediaPlayer.start();
            currentState = STATE_PLAYING;
            if (playerStateListener != null) {
                playerStateListener.onPlayingChanged(true);
            }
        } else {
            playWhenReady = true;
        }
    }

    /**
     * 暂停播放
     */
    public void pause() {
        // Acts only while playing. Pausing during preparation leaves playWhenReady as it is, so
        // playback still starts once prepared.
        if (ijkMediaPlayer != null && isPlaying()) {
            ijkMediaPlayer.pause();
            currentState = STATE_PAUSED;
            if (playerStateListener != null) {
                playerStateListener.onPlayingChanged(false);
            }
        }
    }

    /**
     * 停止播放
     */
    public void stop() {
        if (ijkMediaPlayer != null) {
            ijkMediaPlayer.stop();
            // The player is kept; release() is what frees it. A stopped player must be prepared
            // again, so start() then only records the wish to play.
            isPrepared = false;
            currentState = STATE_IDLE;
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        if (ijkMediaPlayer != null) {
            ijkMediaPlayer.release();
            // Nulling the field turns later control calls into no-ops and lets initPlayer skip its
            // release step.
            ijkMediaPlayer = null;
        }
        isPrepared = false;
        currentState = STATE_IDLE;
    }

    /**
     * 跳转到指定位置
     */
    public void seekTo(long msec) {
        if (ijkMediaPlayer != null) {
            ijkMediaPlayer.seekTo(msec);
        }
    }

    /**
     * 获取当前播放位置
     */
    public long getCurrentPosition() {
        // Returns 0 when no player exists, for example after release() or before any source is
        // set.
        return ijkMediaPlayer != null ? ijkMediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * 获取视频时长
     */
    public long getDuration() {
        return ijkMediaPlayer != null ? ijkMediaPlayer.getDuration() : 0;
    }

    /**
     * 是否正在播放
     */
    public boolean isPlaying() {
        return ijkMediaPlayer != null && ijkMediaPlayer.isPlaying();
    }

    /**
     * 设置播放速度
     */
    public void setSpeed(float speed) {
        if (ijkMediaPlayer != null) {
            // The speed is not stored on the view, so the new player built by the next
            // setVideoPath starts without it.
            ijkMediaPlayer.setSpeed(speed);
        }
    }

    /**
     * 设置播放状态
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        // Setting false only changes the flag and does not pause current playback; setting true
        // before preparation defers to the prepared callback.
        if (isPrepared && playWhenReady) {
            start();
        }
    }

    /**
     * 获取当前播放状态
     */
    public int getCurrentState() {
        return currentState;
    }

    // ========== 监听器接口 ==========
    /**
     * 播放状态回调接口
     */
    public interface OnPlayerStateListener {
        void onPrepared(); // 对应IJK的onPrepared
        void onPlayingChanged(boolean isPlaying); // 播放/暂停状态变化
        void onBufferingStart(); // 开始缓冲
        void onBufferingEnd(); // 缓冲结束
        void onBufferingUpdate(int percent); // 缓冲进度（0-100）
        void onRenderingStart(); // 开始渲染
        void onCompletion(); // 播放完成
        void onVideoSizeChanged(int width, int height); // 视频尺寸变化
    }

    /**
     * 错误监听接口
     */
    public interface OnErrorListener {
        void onError(int what, int extra);
    }

    // ========== Setter方法 ==========

    public void setOnPlayerStateListener(OnPlayerStateListener listener) {
        // Each setter keeps a single listener and replaces the previous one; null disables the
        // callbacks, since every call site checks for null.
        this.playerStateListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        this.errorListener = listener;
    }
}
