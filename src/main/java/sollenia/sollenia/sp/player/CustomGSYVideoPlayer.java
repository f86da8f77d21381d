/*
 * A video player control layer built on the library's StandardGSYVideoPlayer that adds its own
 * buttons, a bouncing three-dot loading indicator, a speed-up indicator with colour cycling, and a
 * banner container kept on top. Button clicks and long presses are not handled here but forwarded
 * to one listener held in a static field. Touches pass through dispatchTouchEvent, which runs
 * long-press detection first, then sends presses near the seek bar to the library and turns other
 * horizontal drags into seeks. Scale text, speed-up state, speed text, the listener and the
 * pending runnables are static, so every instance in the process shares them and a newly built
 * instance restores the indicator and scale label from them. Every delayed task runs on the main
 * looper through one shared Handler.
 */
package sollenia.sollenia.sp.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.utils.CommonUtil;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import java.util.Random;

import sollenia.sollenia.sp.R;

/**
 * 自定义播放器控制层
 * 集成第三方库的手势功能，保持UI自定义
 */
public class CustomGSYVideoPlayer extends StandardGSYVideoPlayer {

    /**
     * Bound to the main looper, so every runnable posted here (long-press timer, colour steps,
     * repeating cycle) runs on the UI thread and can touch views directly.
     */
    private static Handler sHandler = new Handler(Looper.getMainLooper());

    // 控件
    private ImageView btnCast, btnPrev, btnNext;
    private TextView btnEpisodes, btnSpeed, tvSpeedIndicator;
    private LinearLayout btnScale;
    private TextView tvScaleMode;
    private LinearLayout speedIndicatorLayout;
    private ImageView ivSpeedIcon;
    private android.view.View loadingDot1, loadingDot2, loadingDot3;
    private android.view.animation.Animation loadingAnim1, loadingAnim2, loadingAnim3;
    private FrameLayout bannerContainer;

    // 状态
    private static String sScaleModeText = "原始比例";
    /**
     * Static so a player instance created later can see in initCustomViews that speed-up is active
     * and show the indicator again; the colour runnables also stop once this turns false.
     */
    private static boolean sIsSpeedUp = false;
    /**
     * Text restored into the indicator at the start of each animation and each 1.2 s cycle,
     * replacing whatever coloured span was left from the previous cycle.
     */
    private static String sSpeedText = "3.0x 快进中";

    // 第三方库的手势相关变量
    private float mTouchStartX = 0f;
    private float mTouchStartY = 0f;
    private boolean mIsHorizontalScroll = false;
    /**
     * Playback position in ms captured on ACTION_DOWN; every move computes its seek target from
     * this base, not from the previous move.
     */
    private long mDownPosition = 0;
    /**
     * Target position in ms of the current horizontal drag, clamped to [0, duration] and applied
     * by seekTo on release.
     */
    private long mSeekTimePosition = 0;
    /**
     * True from an ACTION_DOWN that lands on the enlarged seek bar band until ACTION_UP or
     * ACTION_CANCEL; while true, the horizontal-scroll seek is skipped for the whole gesture.
     */
    private boolean mIsTouchOnProgress = false;

    // 自定义手势配置
    private static final float SEEK_SENSITIVITY_FACTOR = 10f;

    // 自定义长按功能
    private static final int LONG_PRESS_DELAY = 500; // 长按延迟时间(毫秒)
    private static final float MOVE_THRESHOLD = 5f; // 移动阈值(像素)

    private float mInitialTouchX, mInitialTouchY;
    private static boolean sIsLongPressing = false;

    /**
     * Pending long-press timer; static and replaced on each ACTION_DOWN, so at most the latest one
     * is removed by later events.
     */
    private static Runnable sLongPressRunnable;
    /**
     * Self-reposting 1.2 s colour cycle; kept in a field so hideSpeedIndicator and the next
     * startSpeedAnimation can remove it from the handler.
     */
    private static Runnable sSpeedAnimRunnable;

    // 控制回调
    public interface OnPlayerControlListener {
        void onPrevClick();
        void onNextClick();
        void onEpisodesClick();
        void onSpeedClick();
        void onCastClick();
        void onScaleClick();

        // 长按加速回调
        void onLongPressStart();
        void onLongPressEnd();
    }

    /**
     * Static, so the listener set through any instance receives clicks and long presses from all
     * instances, and the click lambdas read it at click time rather than capturing it.
     */
    private static OnPlayerControlListener sControlListener;

    public CustomGSYVideoPlayer(Context context) {
        super(context);
    }

    public CustomGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getLayoutId() {
        // The base class inflates this layout, so every id looked up in initCustomViews and
        // checkTouchOnProgressBar must be found in it; absent ids give null and are skipped.
        return R.layout.layout_video_player_control;
    }

    @Override
    protected void init(Context context) {
        // super.init inflates the layout first; initCustomViews must run afterwards or every
        // findViewById would return null.
        super.init(context);
        initCustomViews();
    }

    /**
     * Looks up the custom views, restores the shared scale and speed state into them and wires
     * each button to the static listener; each view is null-checked so a layout without it still
     * works.
     */
    private void initCustomViews() {
        btnCast = findViewById(R.id.btn_cast);
        btnScale = findViewById(R.id.btn_scale);
        tvScaleMode = findViewById(R.id.tv_scale_mode);
        btnPrev = findViewById(R.id.btn_prev);
        btnNext = findViewById(R.id.btn_next);
        btnEpisodes = findViewById(R.id.btn_episodes);
        btnSpeed = findViewById(R.id.btn_speed);
        speedIndicatorLayout = findViewById(R.id.speed_indicator_layout);
        ivSpeedIcon = findViewById(R.id.iv_speed_icon);
        tvSpeedIndicator = findViewById(R.id.tv_speed_indicator);

        // 初始化加载动画点
        loadingDot1 = findViewById(R.id.loading_dot_1);
        loadingDot2 = findViewById(R.id.loading_dot_2);
        loadingDot3 = findViewById(R.id.loading_dot_3);
        initLoadingAnimations();

        bannerContainer = findViewById(R.id.banner_container);

        // 初始化时从 sScaleModeText 设置
        if (tvScaleMode != null) {
            tvScaleMode.setText(sScaleModeText);
        }

        // 初始化时显示倍速指示器（如果正在倍速播放）
        if (sIsSpeedUp && speedIndicatorLayout != null) {
            // Re-shows the indicator with its animations when speed-up was switched on through an
            // earlier instance, since sIsSpeedUp is static.
            speedIndicatorLayout.setVisibility(View.VISIBLE);
            startSpeedAnimation();
        }

        // 投屏
        if (btnCast != null) {
            // Each click handler checks the listener at click time, so clicks before
            // setOnPlayerControlListener do nothing and a listener set later takes effect with no
            // rewiring.
            btnCast.setOnClickListener(v -> {
                if (sControlListener != null) sControlListener.onCastClick();
            });
        }

        // 画面比例
        if (btnScale != null) {
            btnScale.setOnClickListener(v -> {
                if (sControlListener != null) sControlListener.onScaleClick();
            });
        }

        // 上一集
        if (btnPrev != null) {
            btnPrev.setOnClickListener(v -> {
                if (sControlListener != null) sControlListener.onPrevClick();
            });
        }

        // 下一集
        if (btnNext != null) {
            btnNext.setOnClickListener(v -> {
                if (sControlListener != null) sControlListener.onNextClick();
            });
        }

        // 选集
        if (btnEpisodes != null) {
            btnEpisodes.setOnClickListener(v -> {
                if (sControlListener != null) sControlListener.onEpisodesClick();
            });
        }

        // 倍速
        if (btnSpeed != null) {
            btnSpeed.setOnClickListener(v -> {
                if (sControlListener != null) sControlListener.onSpeedClick();
            });
        }
    }

    /**
     * 初始化加载动画
     */
    private void initLoadingAnimations() {
        Context context = getContext();
        // With no context the three animations stay null, and startLoadingAnimation then skips
        // every dot.
        if (context == null) return;

        // 加载动画资源
        loadingAnim1 = android.view.animation.AnimationUtils.loadAnimation(context, R.anim.loading_dot_bounce_1);
        loadingAnim2 = android.view.animation.AnimationUtils.loadAnimation(context, R.anim.loading_dot_bounce_2);
        loadingAnim3 = android.view.animation.AnimationUtils.loadAnimation(context, R.anim.loading_dot_bounce_3);
    }

    /**
     * 播放准备阶段启动加载动画
     */
    @Override
    public void startPrepare() {
        // The library's preparation runs first, then the dots start; changeUiToNormal, playing,
        // pause and complete stop them, and buffering starts them again.
        super.startPrepare();
        // 只控制自定义加载动画
        startLoadingAnimation();
    }

    /**
     * 启动加载动画
     */
    private void startLoadingAnimation() {
        // A dot animates only if both the view and its loaded animation exist; each dot gets its
        // own animation resource.
        if (loadingDot1 != null && loadingAnim1 != null) {
            loadingDot1.startAnimation(loadingAnim1);
        }
        if (loadingDot2 != null && loadingAnim2 != null) {
            loadingDot2.startAnimation(loadingAnim2);
        }
        if (loadingDot3 != null && loadingAnim3 != null) {
            loadingDot3.startAnimation(loadingAnim3);
        }
    }

    /**
     * 停止加载动画
     */
    private void stopLoadingAnimation() {
        // clearAnimation is enough here because the animations are only ever started on these
        // three views.
        if (loadingDot1 != null) {
            loadingDot1.clearAnimation();
        }
        if (loadingDot2 != null) {
            loadingDot2.clearAnimation();
        }
        if (loadingDot3 != null) {
            loadingDot3.clearAnimation();
        }
    }

    // ==================== 公开方法 ====================

    public FrameLayout getBannerContainer() { return bannerContainer; }

    /**
     * Stored statically, so it replaces the listener for every instance, not just this one.
     */
    public void setOnPlayerControlListener(OnPlayerControlListener listener) {
        sControlListener = listener;
    }

    public void setScaleModeText(String text) {
        // Saved statically first so initCustomViews and updateFullscreenUI can reapply the label
        // on instances created later.
        sScaleModeText = text;
        if (tvScaleMode != null) {
            tvScaleMode.setText(text);
        }
    }

    /**
     * 显示倍速指示器
     */
    public void showSpeedIndicator(String text) {
        sIsSpeedUp = true;  // 设置状态，用于 init 时判断
        sSpeedText = text;
        // Without the indicator views only the static state changes; a later instance with the
        // views will show the indicator from that state.
        if (speedIndicatorLayout != null) {
            if (tvSpeedIndicator != null) {
                tvSpeedIndicator.setText(text);
            }
            speedIndicatorLayout.setVisibility(View.VISIBLE);
            startSpeedAnimation();
        }
    }

    /**
     * 隐藏倍速指示器
     */
    public void hideSpeedIndicator() {
        sIsSpeedUp = false;  // 清除状态
        // Removing the cycle stops future reposts; colour steps already queued still run but do
        // nothing, because they check sIsSpeedUp, which is now false.
        if (sSpeedAnimRunnable != null) {
            sHandler.removeCallbacks(sSpeedAnimRunnable);
        }
        if (speedIndicatorLayout != null) {
            speedIndicatorLayout.clearAnimation();
            speedIndicatorLayout.setVisibility(View.GONE);
        }
        if (ivSpeedIcon != null) {
            ivSpeedIcon.clearAnimation();
        }
    }

    /**
     * 启动倍速动画效果
     * 动画包含：
     * 1. 霓虹光效颜色变化
     * 2. 进入动画（缩放+淡入）
     * 3. 箭头图标闪烁效果
     */
    private void startSpeedAnimation() {
        // Needs both the layout and its text view; otherwise nothing is shown or scheduled,
        // including the repeating cycle.
        if (speedIndicatorLayout == null || tvSpeedIndicator == null) return;

        // 立即显示完整文字
        tvSpeedIndicator.setText(sSpeedText);

        // 加载进入动画
        android.view.animation.AnimationSet entranceAnim = new android.view.animation.AnimationSet(true);

        // 缩放动画（0.8->1.0）
        android.view.animation.ScaleAnimation scaleAnim = new android.view.animation.ScaleAnimation(
                0.8f, 1.0f, 0.8f, 1.0f,
                android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f,
                android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f);
        // Entrance runs 300 ms: scaling from 80% to full size around the centre while fading in
        // from transparent.
        scaleAnim.setDuration(300);

        // 淡入动画
        android.view.animation.AlphaAnimation alphaAnim = new android.view.animation.AlphaAnimation(0.0f, 1.0f);
        alphaAnim.setDuration(300);

        entranceAnim.addAnimation(scaleAnim);
        entranceAnim.addAnimation(alphaAnim);
        // Keeps the end state (full size, opaque) once the entrance set finishes, rather than
        // snapping back.
        entranceAnim.setFillAfter(true);

        speedIndicatorLayout.startAnimation(entranceAnim);

        // 闪烁动画
        if (ivSpeedIcon != null) {
            android.view.animation.AnimationSet pulseAnim = new android.view.animation.AnimationSet(true);

            // 脉冲放大（1.0->1.3）
            android.view.animation.ScaleAnimation pulseScale = new android.view.animation.ScaleAnimation(
                    1.0f, 1.3f, 1.0f, 1.3f,
                    android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f,
                    android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f);
            // Each 400 ms pass grows the icon to 130%; REVERSE with INFINITE repeat makes it
            // shrink back, so one grow-and-shrink pulse takes 800 ms, until clearAnimation in
            // hideSpeedIndicator.
            pulseScale.setDuration(400);
            pulseScale.setRepeatCount(android.view.animation.Animation.INFINITE);
            pulseScale.setRepeatMode(android.view.animation.Animation.REVERSE);
            pulseAnim.addAnimation(pulseScale);

            ivSpeedIcon.startAnimation(pulseAnim);
        }

        // 文字依次变色动画
        final int[] colors = {
                android.graphics.Color.rgb(147, 51, 234),  // 紫色
                android.graphics.Color.rgb(168, 85, 247),  // 亮紫色
                android.graphics.Color.rgb(192, 132, 252), // 粉紫色
                android.graphics.Color.rgb(236, 72, 153),  // 粉色
                android.graphics.Color.rgb(251, 146, 60),  // 橙色
                android.graphics.Color.rgb(250, 204, 21),  // 金色
        };
        // One Random is shared by the first round of colour steps; the repeating cycle creates a
        // new Random on each step.
        final Random random = new Random();

        for (int i = 0; i < 8; i++) { // "3.0x 快进中" 共8个字符
            final int charIndex = i;
            // Step i runs i*100 ms later, so positions 0 to 7 are coloured at 0, 100, ... 700 ms;
            // each step draws one random colour from the six.
            sHandler.postDelayed(() -> {
                if (tvSpeedIndicator != null && sIsSpeedUp) {
                    int color = colors[random.nextInt(colors.length)];
                    CharSequence text = tvSpeedIndicator.getText();
                    // Positions past the current text length are skipped, so a shorter indicator
                    // text only colours the characters it has.
                    if (text != null && charIndex < text.length()) {
                        SpannableString span = new SpannableString(text);
                        ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
                        int endIdx = Math.min(charIndex + 1, span.length());
                        if (charIndex < span.length()) {
                            span.setSpan(colorSpan, charIndex, endIdx, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        tvSpeedIndicator.setText(span);
                    }
                }
            }, i * 100);  // 每100ms变色一个字符
        }

        // 持续闪烁效果（每1.2秒重复一次）
        // A cycle still queued from an earlier start would repost the new one, so it is removed.
        if (sSpeedAnimRunnable != null) {
            sHandler.removeCallbacks(sSpeedAnimRunnable);
        }
        // Each cycle resets to the plain sSpeedText, then schedules eight colour steps 100 ms
        // apart, then queues itself again 1200 ms later, so the steps (0 to 700 ms) finish before
        // the next reset.
        sSpeedAnimRunnable = () -> {
            if (sIsSpeedUp) {
                if (tvSpeedIndicator != null) {
                    tvSpeedIndicator.setText(sSpeedText);
                }
                for (int i = 0; i < 8; i++) {
                    final int charIdx = i;
                    sHandler.postDelayed(() -> {
                        if (tvSpeedIndicator != null && sIsSpeedUp) {
                            int color = colors[new Random().nextInt(colors.length)];
                            CharSequence text = tvSpeedIndicator.getText();
                            if (text != null && charIdx < text.length()) {
                                SpannableString span = new SpannableString(text);
                                span.setSpan(new ForegroundColorSpan(color), charIdx, Math.min(charIdx + 1, span.length()), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                                tvSpeedIndicator.setText(span);
                            }
                        }
                    }, i * 100);
                }
                // Reposts only while sIsSpeedUp is true, so clearing that flag ends the loop after
                // the current cycle.
                sHandler.postDelayed(sSpeedAnimRunnable, 1200);
            }
        };
        // The first cycle starts 1200 ms after the initial colour round, which ends by 700 ms.
        sHandler.postDelayed(sSpeedAnimRunnable, 1200);
    }

    /**
     * 切换播放/暂停
     */
    public void togglePlayPause() {
        clickStartIcon();
    }

    /**
     * 切换UI显示/隐藏
     */
    public void toggleUiVisibility() {
        onClickUiToggle(null);
    }

    /**
     * 设置上一集/下一集按钮显示
     */
    public void setEpisodeButtonsVisible(boolean hasPrev, boolean hasNext) {
        if (btnPrev != null) {
            // Both availability and fullscreen are required: with hasPrev true but not fullscreen,
            // btnPrev is GONE; outside fullscreen all four buttons are GONE whatever is passed.
            btnPrev.setVisibility(hasPrev && mIfCurrentIsFullscreen ? VISIBLE : GONE);
        }
        if (btnNext != null) {
            btnNext.setVisibility(hasNext && mIfCurrentIsFullscreen ? VISIBLE : GONE);
        }
        // 选集和倍速按钮只在全屏模式显示
        if (btnEpisodes != null) {
            btnEpisodes.setVisibility(mIfCurrentIsFullscreen ? VISIBLE : GONE);
        }
        if (btnSpeed != null) {
            btnSpeed.setVisibility(mIfCurrentIsFullscreen ? VISIBLE : GONE);
        }
    }

    public void setSpeedButtonText(String text) {
        if (btnSpeed != null) {
            btnSpeed.setText(text);
        }
    }

    // ==================== 第三方库的手势处理 ====================

    /**
     * 重写dispatchTouchEvent以启用手势功能
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 检测长按（自定义功能）
        handleLongPressDetection(ev);

        // 先检查是否触摸到进度条
        checkTouchOnProgressBar(ev);
        // 如果触摸在进度条上，直接交给父类处理，不拦截
        if (mIsTouchOnProgress) {
            // Long-press detection has already seen this event; a press on the seek bar band goes
            // straight to the library so dragging the bar is not taken for a horizontal seek.
            return super.dispatchTouchEvent(ev);
        }
        // 否则处理水平滑动
        return handleHorizontalScroll(ev) || super.dispatchTouchEvent(ev);
    }

    /**
     * 检查触摸是否在进度条上
     */
    private void checkTouchOnProgressBar(MotionEvent event) {
        // The hit test runs on ACTION_DOWN only; the result holds for the rest of the gesture and
        // is cleared on ACTION_UP or ACTION_CANCEL.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // 检查bottom_container是否在触摸范围内
            android.view.View bottomContainer = findViewById(com.shuyu.gsyvideoplayer.R.id.layout_bottom);
            // These ids belong to the library's own layout; a missing or hidden bottom container
            // leaves the touch outside the progress area.
            android.widget.SeekBar seekBar = findViewById(com.shuyu.gsyvideoplayer.R.id.progress);

            if (bottomContainer != null && bottomContainer.getVisibility() == android.view.View.VISIBLE) {
                // 获取bottom_container的绝对位置
                int[] location = new int[2];
                // Screen coordinates are used because the touch is compared through getRawX and
                // getRawY, which are also screen based.
                bottomContainer.getLocationOnScreen(location);
                int left = location[0];
                int top = location[1];
                int right = left + bottomContainer.getWidth();
                int bottom = top + bottomContainer.getHeight();

                float touchX = event.getRawX();
                float touchY = event.getRawY();

                // 如果触摸在bottom_container范围内
                if (touchX >= left && touchX <= right && touchY >= top && touchY <= bottom) {
                    // 进一步检查是否真的在SeekBar上
                    if (seekBar != null) {
                        int[] seekLocation = new int[2];
                        seekBar.getLocationOnScreen(seekLocation);
                        int seekLeft = seekLocation[0];
                        int seekTop = seekLocation[1];
                        int seekRight = seekLeft + seekBar.getWidth();

                        // 向上扩大seekBar的触摸区域
                        int padding = 50;
                        seekTop -= padding;
                        // The band grows only upward: with seek top 1000 and height 40, seekTop
                        // becomes 950 and seekBottom 950+40+50=1040, the bar's own bottom.
                        int seekBottom = seekTop + seekBar.getHeight() + padding;

                        if (touchX >= seekLeft && touchX <= seekRight && touchY >= seekTop && touchY <= seekBottom) {
                            mIsTouchOnProgress = true;
                            return;
                        }
                    }
                }
            }
            // Reached for any ACTION_DOWN not inside the band, including when the bottom container
            // is hidden.
            mIsTouchOnProgress = false;
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            mIsTouchOnProgress = false;
        }
    }

    /**
     * 处理水平滑动快进
     */
    private boolean handleHorizontalScroll(MotionEvent event) {
        // Screen width, not view width, scales the drag, so the same finger distance seeks the
        // same amount in any player size.
        android.util.DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchStartX = event.getX();
                mTouchStartY = event.getY();
                mIsHorizontalScroll = false;
                // Captured on every ACTION_DOWN, even for taps that never become horizontal drags.
                mDownPosition = getCurrentPositionWhenPlaying();
                mSeekTimePosition = mDownPosition;
                // Returning false lets dispatchTouchEvent also pass the down event to the library,
                // which needs it for its own gestures.
                return false;

            case MotionEvent.ACTION_MOVE:
                // Distances are measured from the down point, so the direction test below compares
                // total travel, not the last step.
                float deltaX = event.getX() - mTouchStartX;
                float deltaY = event.getY() - mTouchStartY;
                float absDeltaX = Math.abs(deltaX);
                float absDeltaY = Math.abs(deltaY);

                // 判断是否为水平滑动
                if (!mIsHorizontalScroll && absDeltaX > absDeltaY && absDeltaX > 20) {
                    // A drag is horizontal once total X travel exceeds both total Y travel and 20
                    // px; after that it stays horizontal until release even if the finger turns
                    // vertical.
                    mIsHorizontalScroll = true;
                }

                // 如果是水平滑动，处理进度调节
                if (mIsHorizontalScroll && getDuration() > 0) {
                    // 计算拖动位置（降低灵敏度）
                    long seekTime = (long) ((deltaX / screenWidth / SEEK_SENSITIVITY_FACTOR) * getDuration());
                    // With SEEK_SENSITIVITY_FACTOR 10, a full screen-width drag moves 10% of the
                    // duration: width 1080, delta 540, duration 600000 ms gives 540/1080/10*600000
                    // = 30000 ms, 30 s ahead.
                    mSeekTimePosition = mDownPosition + seekTime;

                    // 边界检查
                    if (mSeekTimePosition < 0) {
                        // Clamping keeps the target in [0, duration], e.g. dragging back 60 s from
                        // a position at 20 s gives 0.
                        mSeekTimePosition = 0;
                    } else if (mSeekTimePosition > getDuration()) {
                        mSeekTimePosition = getDuration();
                    }

                    // 显示拖动进度
                    String seekTimeStr = CommonUtil.stringForTime(mSeekTimePosition);
                    String totalTimeStr = CommonUtil.stringForTime(getDuration());
                    // deltaX is passed as the library's delta so its dialog can pick forward or
                    // backward by its sign.
                    showProgressDialog(deltaX, seekTimeStr, mSeekTimePosition, totalTimeStr, getDuration());
                    // Consuming the move means the library's own handling does not receive it
                    // during a horizontal seek.
                    return true;
                }
                return false;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsHorizontalScroll) {
                    // 跳转到拖动位置
                    if (mSeekTimePosition >= 0 && mSeekTimePosition <= getDuration()) {
                        // The seek happens only on release (or cancel), not during the drag; the
                        // dialog alone shows the target while moving.
                        seekTo(mSeekTimePosition);
                    }
                    // 隐藏进度显示
                    dismissProgressDialog();
                    mIsHorizontalScroll = false;
                    // Consuming the release keeps the library from also treating the end of the
                    // drag as a tap.
                    return true;
                }
                return false;

            default:
                return false;
        }
    }

    /**
     * 长按检测（自定义功能）
     * 只要长按屏幕就开启加速
     */
    private void handleLongPressDetection(MotionEvent event) {
        // Runs on every event before any other handling, so a long press is detected even over the
        // seek bar.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 记录初始触摸位置
                mInitialTouchX = event.getX();
                mInitialTouchY = event.getY();
                // Reset on each new touch; ACTION_UP and ACTION_CANCEL end speed-up only if this
                // flag was set by the timer.
                sIsLongPressing = false;

                // 取消之前的长按检测
                if (sLongPressRunnable != null) {
                    sHandler.removeCallbacks(sLongPressRunnable);
                }

                // 延迟检测长按 - 不限制触摸位置，只要长按就开启加速
                sLongPressRunnable = () -> {
                    // After 500 ms, speed-up starts only when a listener exists and the player is
                    // in its playing state; otherwise the press does nothing.
                    if (sControlListener != null && isInPlayingState()) {
                        sIsLongPressing = true;
                        sControlListener.onLongPressStart();
                    }
                };
                sHandler.postDelayed(sLongPressRunnable, LONG_PRESS_DELAY);
                break;

            case MotionEvent.ACTION_MOVE:
                // 计算移动距离
                float distance = (float) Math.sqrt(
                    Math.pow(event.getX() - mInitialTouchX, 2) +
                    Math.pow(event.getY() - mInitialTouchY, 2)
                );

                // 如果移动距离超过阈值，取消长按检测
                if (distance > MOVE_THRESHOLD) {
                    // Movement is straight-line distance from the down point: 3 px in X and 4 px
                    // in Y is exactly 5 and keeps the press, anything beyond 5 cancels it.
                    if (sLongPressRunnable != null) {
                        sHandler.removeCallbacks(sLongPressRunnable);
                    }
                    // 如果已经在加速状态，停止加速
                    if (sIsLongPressing && sControlListener != null) {
                        sControlListener.onLongPressEnd();
                        sIsLongPressing = false;
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 取消长按检测
                if (sLongPressRunnable != null) {
                    sHandler.removeCallbacks(sLongPressRunnable);
                }

                // 如果正在加速，恢复正常速度
                if (sIsLongPressing && sControlListener != null) {
                    // Release ends speed-up only if it started, so a short tap never calls
                    // onLongPressEnd.
                    sControlListener.onLongPressEnd();
                    sIsLongPressing = false;
                }
                break;
        }
    }

    // ==================== 切换UI状态 ====================

    @Override
    protected void changeUiToNormal() {
        // super updates the library's views for the state; the dots stop because this state is not
        // loading.
        super.changeUiToNormal();
        stopLoadingAnimation();
        // 轮播图（bannerContainer）保持显示
        // 强制Banner可见并重新布局到最上层
        post(() -> {
            // Posted so it runs after the library's state change has finished, making the banner
            // visible again and moving it above its siblings even if the base method hid or
            // covered it.
            if (bannerContainer != null) {
                bannerContainer.setVisibility(VISIBLE);
                bannerContainer.bringToFront();
                bannerContainer.requestLayout();
            }
        });
    }

    @Override
    protected void changeUiToPlayingShow() {
        super.changeUiToPlayingShow();
        // Playing means loading is over, so the dots are stopped here.
        stopLoadingAnimation();
        // 强制Banner可见并重新布局到最上层
        post(() -> {
            if (bannerContainer != null) {
                bannerContainer.setVisibility(VISIBLE);
                bannerContainer.bringToFront();
                bannerContainer.requestLayout();
            }
        });
    }

    @Override
    protected void changeUiToPlayingBufferingShow() {
        // Buffering is the only state change here that starts the dots again; the other four stop
        // them.
        super.changeUiToPlayingBufferingShow();
        // 显示加载动画
        startLoadingAnimation();
        // 强制Banner可见并重新布局到最上层
        post(() -> {
            if (bannerContainer != null) {
                bannerContainer.setVisibility(VISIBLE);
                bannerContainer.bringToFront();
                bannerContainer.requestLayout();
            }
        });
    }

    @Override
    protected void changeUiToPauseShow() {
        super.changeUiToPauseShow();
        // The banner block below is the same as in the other state overrides.
        stopLoadingAnimation();
        // 强制Banner可见并重新布局到最上层
        post(() -> {
            if (bannerContainer != null) {
                bannerContainer.setVisibility(VISIBLE);
                bannerContainer.bringToFront();
                bannerContainer.requestLayout();
            }
        });
    }

    @Override
    protected void changeUiToCompleteShow() {
        super.changeUiToCompleteShow();
        // Completion stops the dots in case playback ended while buffering.
        stopLoadingAnimation();
        // 强制Banner可见并重新布局到最上层
        post(() -> {
            if (bannerContainer != null) {
                bannerContainer.setVisibility(VISIBLE);
                bannerContainer.bringToFront();
                bannerContainer.requestLayout();
            }
        });
    }

    /**
     * Unlike setEpisodeButtonsVisible, prev and next are shown in fullscreen without checking
     * whether those episodes exist; it also reapplies the shared scale label.
     */
    private void updateFullscreenUI() {
        // 选集和倍速按钮只在全屏模式显示
        if (btnPrev != null) {
            btnPrev.setVisibility(mIfCurrentIsFullscreen ? VISIBLE : GONE);
        }
        if (btnNext != null) {
            btnNext.setVisibility(mIfCurrentIsFullscreen ? VISIBLE : GONE);
        }
        if (btnEpisodes != null) {
            btnEpisodes.setVisibility(mIfCurrentIsFullscreen ? VISIBLE : GONE);
        }
        if (btnSpeed != null) {
            btnSpeed.setVisibility(mIfCurrentIsFullscreen ? VISIBLE : GONE);
        }
        if (tvScaleMode != null) {
            tvScaleMode.setText(sScaleModeText);
        }
        // 无论横屏还是竖屏，轮播图保持显示
        // 强制Banner可见并重新布局到最上层
        post(() -> {
            if (bannerContainer != null) {
                bannerContainer.setVisibility(VISIBLE);
                bannerContainer.bringToFront();
                bannerContainer.requestLayout();
            }
        });
    }

}
