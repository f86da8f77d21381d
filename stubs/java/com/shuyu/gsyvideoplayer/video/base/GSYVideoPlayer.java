// Stand-in for GSYVideoPlayer's base player view (the library is not served by any registry).
// A FrameLayout that inflates the subclass's getLayoutId() in init(Context), binds the library's
// standard ids (title, back, fullscreen, start, progress, current, total, layout_top,
// layout_bottom, surface_container, loading), and runs the player's states — normal, preparing,
// playing, buffering, paused, complete, error — on the media of GSYVideoManager (ExoPlayer),
// calling the protected changeUiTo* methods and the VideoAllCallBack on the main thread.
// The start button toggles play/pause, the progress bar seeks, the time labels follow the
// position. Fullscreen adds a second instance, built through the (Context) constructor, over the
// activity's content; while it is shown the embedded player hands its calls on to it.
// Not done: no picture (no surface or texture view), no gestures of its own, no cache
// (cacheWithPlay is ignored), no tiny window, no screen rotation.
package com.shuyu.gsyvideoplayer.video.base;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.R;
import com.shuyu.gsyvideoplayer.listener.GSYMediaPlayerListener;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;
import com.shuyu.gsyvideoplayer.utils.CommonUtil;

/**
 * Here the class extends FrameLayout directly, while the library's GSYVideoPlayer sits on a chain
 * of base views (GSYBaseVideoPlayer, GSYVideoControlView, GSYVideoView, GSYTextureRenderView).
 * Only the members declared below exist; a subclass that calls or overrides another library method
 * will not compile against this class.
 */
public abstract class GSYVideoPlayer extends FrameLayout implements GSYMediaPlayerListener {

    protected static final int CURRENT_STATE_NORMAL = 0;
    protected static final int CURRENT_STATE_PREPAREING = 1;
    protected static final int CURRENT_STATE_PLAYING = 2;
    protected static final int CURRENT_STATE_PLAYING_BUFFERING_START = 3;
    protected static final int CURRENT_STATE_PAUSE = 5;
    protected static final int CURRENT_STATE_AUTO_COMPLETE = 6;
    protected static final int CURRENT_STATE_ERROR = 7;

    /** How often the position, time labels and progress bar are refreshed while playing. */
    private static final long PROGRESS_INTERVAL_MS = 300;

    protected int mCurrentState = CURRENT_STATE_NORMAL;
    /** True on the full-window copy, and on the embedded player while that copy is shown. */
    protected boolean mIfCurrentIsFullscreen;
    protected String mUrl;
    protected String mTitle;
    protected float mSpeed = 1f;
    protected boolean mReleaseWhenLossAudio = true;
    protected VideoAllCallBack mVideoAllCallBack;
    /** Paused while still preparing: the media stays paused once ready. */
    protected boolean mPauseBeforePrepared;
    protected boolean mTouchingProgressBar;

    protected TextView mTitleTextView;
    protected ImageView mBackButton;
    protected ImageView mFullscreenButton;
    protected View mStartButton;
    protected SeekBar mProgressBar;
    protected TextView mCurrentTimeTextView;
    protected TextView mTotalTimeTextView;
    protected ViewGroup mTopContainer;
    protected ViewGroup mBottomContainer;
    protected ViewGroup mTextureViewContainer;
    protected View mLoadingProgressBar;

    /** On the embedded player: the full-window copy while it is shown. */
    private GSYVideoPlayer mFullWindowPlayer;
    /** On the full-window copy: the embedded player it was made from. */
    private GSYVideoPlayer mSourcePlayer;
    private boolean mAddedFullscreenFlag;
    private boolean mHidActionBar;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (mCurrentState == CURRENT_STATE_PLAYING || mCurrentState == CURRENT_STATE_PLAYING_BUFFERING_START) {
                mHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public GSYVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public GSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public abstract int getLayoutId();

    protected abstract void changeUiToNormal();

    protected abstract void changeUiToPreparingShow();

    protected abstract void changeUiToPlayingShow();

    protected abstract void changeUiToPlayingBufferingShow();

    protected abstract void changeUiToPauseShow();

    protected abstract void changeUiToCompleteShow();

    protected abstract void changeUiToError();

    protected void init(Context context) {
        View.inflate(context, getLayoutId(), this);
        mTitleTextView = findViewById(R.id.title);
        mBackButton = findViewById(R.id.back);
        mFullscreenButton = findViewById(R.id.fullscreen);
        mStartButton = findViewById(R.id.start);
        mProgressBar = findViewById(R.id.progress);
        mCurrentTimeTextView = findViewById(R.id.current);
        mTotalTimeTextView = findViewById(R.id.total);
        mTopContainer = findViewById(R.id.layout_top);
        mBottomContainer = findViewById(R.id.layout_bottom);
        mTextureViewContainer = findViewById(R.id.surface_container);
        mLoadingProgressBar = findViewById(R.id.loading);

        if (mStartButton != null) {
            mStartButton.setOnClickListener(v -> clickStartIcon());
        }
        if (mFullscreenButton != null) {
            mFullscreenButton.setOnClickListener(v -> {
                if (mIfCurrentIsFullscreen) {
                    onBackFullscreen();
                } else {
                    startWindowFullscreen(getContext(), true, true);
                }
            });
        }
        if (mBackButton != null) {
            // The embedded player's back button is the page's to set; on the full-window copy it
            // leaves fullscreen.
            mBackButton.setOnClickListener(v -> {
                if (mSourcePlayer != null) {
                    onBackFullscreen();
                }
            });
        }
        if (mProgressBar != null) {
            mProgressBar.setMax(100);
            mProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && mCurrentTimeTextView != null) {
                        mCurrentTimeTextView.setText(CommonUtil.stringForTime(progress * getDuration() / 100));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    mTouchingProgressBar = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    mTouchingProgressBar = false;
                    if (isInPlayingState() || mCurrentState == CURRENT_STATE_PAUSE) {
                        seekTo(seekBar.getProgress() * getDuration() / 100);
                    }
                }
            });
        }
        setTimeLabels(0, 0);
        if (mLoadingProgressBar != null) {
            mLoadingProgressBar.setVisibility(GONE);
        }
    }

    // ==================== set up and play ====================

    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        if (mFullWindowPlayer != null) {
            return mFullWindowPlayer.setUp(url, cacheWithPlay, title);
        }
        mUrl = url;
        mTitle = title;
        if (mTitleTextView != null) {
            mTitleTextView.setText(title);
        }
        mPauseBeforePrepared = false;
        stopProgressTimer();
        setTimeLabels(0, 0);
        mCurrentState = CURRENT_STATE_NORMAL;
        changeUiToNormal();
        return true;
    }

    public void startPlayLogic() {
        if (mFullWindowPlayer != null) {
            mFullWindowPlayer.startPlayLogic();
            return;
        }
        if (mUrl == null) {
            return;
        }
        startPrepare();
    }

    /** Hands the url to the media engine; the player shows preparing until the media is ready. */
    public void startPrepare() {
        mPauseBeforePrepared = false;
        stopProgressTimer();
        setTimeLabels(0, 0);
        mCurrentState = CURRENT_STATE_PREPAREING;
        changeUiToPreparingShow();
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onStartPrepared(mUrl, mTitle, this);
        }
        GSYVideoManager.instance().prepare(getContext(), mUrl, mSpeed, this);
    }

    /** Start button: plays from normal, complete or error; toggles play and pause otherwise. */
    public void clickStartIcon() {
        if (mFullWindowPlayer != null) {
            mFullWindowPlayer.clickStartIcon();
            return;
        }
        switch (mCurrentState) {
            case CURRENT_STATE_NORMAL:
            case CURRENT_STATE_AUTO_COMPLETE:
            case CURRENT_STATE_ERROR:
                startPlayLogic();
                break;
            case CURRENT_STATE_PLAYING:
            case CURRENT_STATE_PLAYING_BUFFERING_START:
                pauseMedia();
                break;
            case CURRENT_STATE_PAUSE:
                resumeMedia();
                break;
            default:
                break;
        }
    }

    public void onVideoPause() {
        if (mFullWindowPlayer != null) {
            mFullWindowPlayer.onVideoPause();
            return;
        }
        if (mCurrentState == CURRENT_STATE_PLAYING || mCurrentState == CURRENT_STATE_PLAYING_BUFFERING_START) {
            pauseMedia();
        } else if (mCurrentState == CURRENT_STATE_PREPAREING) {
            GSYVideoManager.instance().pause();
            mPauseBeforePrepared = true;
        }
    }

    public void onVideoResume() {
        if (mFullWindowPlayer != null) {
            mFullWindowPlayer.onVideoResume();
            return;
        }
        if (mCurrentState == CURRENT_STATE_PAUSE) {
            resumeMedia();
        } else if (mCurrentState == CURRENT_STATE_PREPAREING && mPauseBeforePrepared) {
            mPauseBeforePrepared = false;
            GSYVideoManager.instance().start();
        }
    }

    private void pauseMedia() {
        GSYVideoManager.instance().pause();
        stopProgressTimer();
        updateProgress();
        mCurrentState = CURRENT_STATE_PAUSE;
        changeUiToPauseShow();
    }

    private void resumeMedia() {
        GSYVideoManager.instance().start();
        mCurrentState = CURRENT_STATE_PLAYING;
        changeUiToPlayingShow();
        startProgressTimer();
    }

    public void seekTo(long position) {
        if (mFullWindowPlayer != null) {
            mFullWindowPlayer.seekTo(position);
            return;
        }
        if (GSYVideoManager.instance().listener() == this) {
            GSYVideoManager.instance().seekTo(position);
            updateProgress();
        }
    }

    public void setSpeedPlaying(float speed, boolean soundTouch) {
        mSpeed = speed;
        if (mFullWindowPlayer != null) {
            mFullWindowPlayer.setSpeedPlaying(speed, soundTouch);
            return;
        }
        if (GSYVideoManager.instance().listener() == this) {
            GSYVideoManager.instance().setSpeed(speed);
        }
    }

    /** Releases the media if this player (or its full-window copy) is showing it. */
    public void release() {
        GSYVideoManager manager = GSYVideoManager.instance();
        if (manager.listener() == this || (mFullWindowPlayer != null && manager.listener() == mFullWindowPlayer)) {
            manager.releaseMediaPlayer();
        }
        stopProgressTimer();
    }

    public void setReleaseWhenLossAudio(boolean releaseWhenLossAudio) {
        mReleaseWhenLossAudio = releaseWhenLossAudio;
        if (mFullWindowPlayer != null) {
            mFullWindowPlayer.setReleaseWhenLossAudio(releaseWhenLossAudio);
        }
    }

    public void setVideoAllCallBack(VideoAllCallBack videoAllCallBack) {
        mVideoAllCallBack = videoAllCallBack;
        if (mFullWindowPlayer != null) {
            mFullWindowPlayer.setVideoAllCallBack(videoAllCallBack);
        }
    }

    // ==================== state ====================

    /** Playing or buffering while playing; false while preparing, paused, complete or in error. */
    public boolean isInPlayingState() {
        if (mFullWindowPlayer != null) {
            return mFullWindowPlayer.isInPlayingState();
        }
        return mCurrentState == CURRENT_STATE_PLAYING || mCurrentState == CURRENT_STATE_PLAYING_BUFFERING_START;
    }

    /** Position in ms while playing or paused, else 0. */
    public long getCurrentPositionWhenPlaying() {
        if (mFullWindowPlayer != null) {
            return mFullWindowPlayer.getCurrentPositionWhenPlaying();
        }
        if (mCurrentState == CURRENT_STATE_PLAYING || mCurrentState == CURRENT_STATE_PLAYING_BUFFERING_START
                || mCurrentState == CURRENT_STATE_PAUSE) {
            return GSYVideoManager.instance().getCurrentPosition();
        }
        return 0;
    }

    /** Duration in ms of the media this player shows, 0 before it is known. */
    public long getDuration() {
        if (mFullWindowPlayer != null) {
            return mFullWindowPlayer.getDuration();
        }
        return GSYVideoManager.instance().listener() == this ? GSYVideoManager.instance().getDuration() : 0;
    }

    public GSYVideoManager getGSYVideoManager() {
        return GSYVideoManager.instance();
    }

    public TextView getTitleTextView() {
        return mTitleTextView;
    }

    public ImageView getBackButton() {
        return mBackButton;
    }

    public ImageView getFullscreenButton() {
        return mFullscreenButton;
    }

    public boolean isIfCurrentIsFullscreen() {
        return mIfCurrentIsFullscreen;
    }

    public GSYVideoPlayer getFullWindowPlayer() {
        return mFullWindowPlayer;
    }

    // ==================== fullscreen ====================

    /**
     * Builds a second player of this class through its (Context) constructor and adds it over the
     * whole content of the activity; it takes over the media, url, title, speed, state and
     * callback. actionBar / statusBar: hide the action bar / status bar while it is shown.
     */
    public GSYVideoPlayer startWindowFullscreen(Context context, boolean actionBar, boolean statusBar) {
        if (mFullWindowPlayer != null) {
            return mFullWindowPlayer;
        }
        if (mSourcePlayer != null) {
            return this;
        }
        Activity activity = findActivity(context);
        ViewGroup content = activity.findViewById(android.R.id.content);
        GSYVideoPlayer full;
        try {
            // The copy is built through a (Context) constructor. The library's GSYBaseVideoPlayer
            // instead looks up a (Context, Boolean) constructor and passes true. So a subclass
            // that defines only the (Context, Boolean) form gets an IllegalStateException here,
            // and a subclass built only for this class lacks the constructor the library needs.
            full = getClass().getConstructor(Context.class).newInstance(activity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("A player needs a (Context) constructor for fullscreen", e);
        }
        full.mIfCurrentIsFullscreen = true;
        full.mSourcePlayer = this;
        copyStateTo(full);
        stopProgressTimer();
        content.addView(full, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mFullWindowPlayer = full;
        mIfCurrentIsFullscreen = true;
        if (GSYVideoManager.instance().listener() == this) {
            GSYVideoManager.instance().setListener(full);
        }
        if (statusBar && (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mAddedFullscreenFlag = true;
        }
        if (actionBar && activity instanceof AppCompatActivity) {
            ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
            if (bar != null && bar.isShowing()) {
                bar.hide();
                mHidActionBar = true;
            }
        }
        full.showUiForState();
        return full;
    }

    /** Removes the full-window copy; the embedded player takes back the media and its state. */
    public void onBackFullscreen() {
        if (mSourcePlayer != null) {
            mSourcePlayer.onBackFullscreen();
            return;
        }
        GSYVideoPlayer full = mFullWindowPlayer;
        if (full == null) {
            return;
        }
        full.stopProgressTimer();
        full.copyStateTo(this);
        if (GSYVideoManager.instance().listener() == full) {
            GSYVideoManager.instance().setListener(this);
        }
        if (full.getParent() instanceof ViewGroup) {
            ((ViewGroup) full.getParent()).removeView(full);
        }
        full.mSourcePlayer = null;
        mFullWindowPlayer = null;
        mIfCurrentIsFullscreen = false;
        Activity activity = findActivity(getContext());
        if (mAddedFullscreenFlag) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mAddedFullscreenFlag = false;
        }
        if (mHidActionBar && activity instanceof AppCompatActivity) {
            ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
            if (bar != null) {
                bar.show();
            }
            mHidActionBar = false;
        }
        showUiForState();
    }

    private void copyStateTo(GSYVideoPlayer other) {
        other.mUrl = mUrl;
        other.mTitle = mTitle;
        other.mSpeed = mSpeed;
        other.mReleaseWhenLossAudio = mReleaseWhenLossAudio;
        other.mVideoAllCallBack = mVideoAllCallBack;
        other.mPauseBeforePrepared = mPauseBeforePrepared;
        other.mCurrentState = mCurrentState;
        if (other.mTitleTextView != null) {
            other.mTitleTextView.setText(mTitle);
        }
    }

    private void showUiForState() {
        switch (mCurrentState) {
            case CURRENT_STATE_PREPAREING:
                changeUiToPreparingShow();
                break;
            case CURRENT_STATE_PLAYING:
                changeUiToPlayingShow();
                startProgressTimer();
                break;
            case CURRENT_STATE_PLAYING_BUFFERING_START:
                changeUiToPlayingBufferingShow();
                startProgressTimer();
                break;
            case CURRENT_STATE_PAUSE:
                updateProgress();
                changeUiToPauseShow();
                break;
            case CURRENT_STATE_AUTO_COMPLETE:
                updateProgress();
                changeUiToCompleteShow();
                break;
            case CURRENT_STATE_ERROR:
                changeUiToError();
                break;
            default:
                changeUiToNormal();
                break;
        }
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        throw new IllegalStateException("The player is not in an activity");
    }

    // ==================== media events (GSYVideoManager, main thread) ====================

    @Override
    public void onPrepared() {
        if (mCurrentState != CURRENT_STATE_PREPAREING) {
            return;
        }
        if (mPauseBeforePrepared) {
            mPauseBeforePrepared = false;
            updateProgress();
            mCurrentState = CURRENT_STATE_PAUSE;
            changeUiToPauseShow();
        } else {
            mCurrentState = CURRENT_STATE_PLAYING;
            changeUiToPlayingShow();
            startProgressTimer();
        }
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onPrepared(mUrl, mTitle, this);
        }
    }

    @Override
    public void onBufferingChanged(boolean buffering) {
        if (buffering && mCurrentState == CURRENT_STATE_PLAYING) {
            mCurrentState = CURRENT_STATE_PLAYING_BUFFERING_START;
            changeUiToPlayingBufferingShow();
        } else if (!buffering && mCurrentState == CURRENT_STATE_PLAYING_BUFFERING_START) {
            mCurrentState = CURRENT_STATE_PLAYING;
            changeUiToPlayingShow();
        }
    }

    @Override
    public void onAutoCompletion() {
        stopProgressTimer();
        updateProgress();
        mCurrentState = CURRENT_STATE_AUTO_COMPLETE;
        changeUiToCompleteShow();
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onAutoComplete(mUrl, mTitle, this);
        }
    }

    @Override
    public void onError(int what, int extra) {
        stopProgressTimer();
        mCurrentState = CURRENT_STATE_ERROR;
        changeUiToError();
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onPlayError(mUrl, mTitle, this);
        }
    }

    @Override
    public void onAudioFocusLoss() {
        if (mReleaseWhenLossAudio) {
            GSYVideoManager.instance().releaseMediaPlayer();
        } else if (mCurrentState == CURRENT_STATE_PLAYING || mCurrentState == CURRENT_STATE_PLAYING_BUFFERING_START) {
            pauseMedia();
        }
    }

    @Override
    public void onVideoReleased() {
        stopProgressTimer();
        mCurrentState = CURRENT_STATE_NORMAL;
        changeUiToNormal();
    }

    // ==================== progress and time labels ====================

    private void startProgressTimer() {
        mHandler.removeCallbacks(mProgressRunnable);
        mHandler.post(mProgressRunnable);
    }

    private void stopProgressTimer() {
        mHandler.removeCallbacks(mProgressRunnable);
    }

    private void updateProgress() {
        GSYVideoManager manager = GSYVideoManager.instance();
        if (manager.listener() != this) {
            return;
        }
        long duration = manager.getDuration();
        long position = mCurrentState == CURRENT_STATE_AUTO_COMPLETE ? duration : manager.getCurrentPosition();
        setTimeLabels(position, duration);
    }

    private void setTimeLabels(long position, long duration) {
        if (mTouchingProgressBar) {
            return;
        }
        // Only the played share is set here, as a percent of 0 to 100. The library also fills the
        // seek bar's secondary progress with the buffered percent; this class never sets secondary
        // progress, so no buffer level appears on the bar.
        if (mProgressBar != null) {
            mProgressBar.setProgress(duration > 0 ? (int) (position * 100 / duration) : 0);
        }
        if (mCurrentTimeTextView != null) {
            mCurrentTimeTextView.setText(CommonUtil.stringForTime(position));
        }
        if (mTotalTimeTextView != null) {
            mTotalTimeTextView.setText(CommonUtil.stringForTime(duration));
        }
    }
}
