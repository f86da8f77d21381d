/*
 * Part of the ad SDK stand-in: the full-size placeholder the splash and full-screen ads show — a
 * solid view with the word 广告 and a seconds countdown in a corner. It ends once, either when it
 * is tapped or when the countdown reaches zero.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

final class CountdownAdView extends FrameLayout {

    interface OnEnd {
        void onEnd(boolean tapped);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView countdown;
    private final OnEnd onEnd;
    private int secondsLeft;
    private boolean ended = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            secondsLeft--;
            if (secondsLeft <= 0) {
                end(false);
            } else {
                countdown.setText(String.valueOf(secondsLeft));
                handler.postDelayed(this, 1000);
            }
        }
    };

    CountdownAdView(Context context, int seconds, OnEnd onEnd) {
        super(context);
        this.onEnd = onEnd;
        this.secondsLeft = seconds;
        addView(PlaceholderAd.label(context, 40), new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        countdown = new TextView(context);
        countdown.setTextColor(Color.WHITE);
        countdown.setTextSize(16);
        countdown.setText(String.valueOf(seconds));
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        int margin = PlaceholderAd.dpToPx(context, 24);
        params.setMargins(margin, margin, margin, margin);
        addView(countdown, params);

        setOnClickListener(v -> end(true));
        handler.postDelayed(tick, 1000);
    }

    private void end(boolean tapped) {
        if (ended) return;
        ended = true;
        handler.removeCallbacks(tick);
        onEnd.onEnd(tapped);
    }
}
