// Stand-in for GSYVideoPlayer's StandardGSYVideoPlayer: the standard controls on top of the
// stand-in base player (video.base.GSYVideoPlayer). Each state shows or hides the loading view
// and marks the start button as selected while playing; the controls bars toggle on
// onClickUiToggle; a seek position is shown as a text over the player (the library's dialog has
// no layout here). Subclasses give the layout (getLayoutId()). Controls don't hide by themselves.
package com.shuyu.gsyvideoplayer.video;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer;

public abstract class StandardGSYVideoPlayer extends GSYVideoPlayer {

    private TextView mSeekTimeText;

    public StandardGSYVideoPlayer(Context context) {
        super(context);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void changeUiToNormal() {
        showControls(false, false);
    }

    @Override
    protected void changeUiToPreparingShow() {
        showControls(true, false);
    }

    @Override
    protected void changeUiToPlayingShow() {
        showControls(false, true);
    }

    @Override
    protected void changeUiToPlayingBufferingShow() {
        showControls(true, true);
    }

    @Override
    protected void changeUiToPauseShow() {
        showControls(false, false);
    }

    @Override
    protected void changeUiToCompleteShow() {
        showControls(false, false);
    }

    @Override
    protected void changeUiToError() {
        showControls(false, false);
    }

    private void showControls(boolean loading, boolean playing) {
        if (mLoadingProgressBar != null) {
            mLoadingProgressBar.setVisibility(loading ? VISIBLE : GONE);
        }
        if (mStartButton != null) {
            mStartButton.setSelected(playing);
        }
    }

    /** Shows the top and bottom bars if hidden, hides them if shown. */
    protected void onClickUiToggle(MotionEvent e) {
        int visibility = mBottomContainer != null && mBottomContainer.getVisibility() == VISIBLE ? INVISIBLE : VISIBLE;
        if (mTopContainer != null) {
            mTopContainer.setVisibility(visibility);
        }
        if (mBottomContainer != null) {
            mBottomContainer.setVisibility(visibility);
        }
    }

    /** Shows the seek target over the player while a swipe seek is under way. */
    protected void showProgressDialog(float deltaX, String seekTime, long seekTimePosition,
                                      String totalTime, long totalTimeDuration) {
        if (mSeekTimeText == null) {
            mSeekTimeText = new TextView(getContext());
            mSeekTimeText.setTextColor(Color.WHITE);
            mSeekTimeText.setBackgroundColor(0xB3000000);
            mSeekTimeText.setTextSize(16);
            int pad = (int) (8 * getResources().getDisplayMetrics().density);
            mSeekTimeText.setPadding(pad, pad, pad, pad);
            addView(mSeekTimeText, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        mSeekTimeText.setText(seekTime + " / " + totalTime);
        mSeekTimeText.setVisibility(VISIBLE);
        mSeekTimeText.bringToFront();
        if (mProgressBar != null && totalTimeDuration > 0) {
            mProgressBar.setProgress((int) (seekTimePosition * 100 / totalTimeDuration));
        }
    }

    protected void dismissProgressDialog() {
        if (mSeekTimeText != null) {
            mSeekTimeText.setVisibility(GONE);
        }
    }
}
