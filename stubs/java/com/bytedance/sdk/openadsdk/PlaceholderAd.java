/*
 * Part of the ad SDK stand-in: what every placeholder ad shares — the main-thread handler the
 * callbacks are posted to, and the solid view with the word 广告 that stands for the ad.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

final class PlaceholderAd {

    static final int BACKGROUND = Color.parseColor("#37474F");
    static final String WORD = "广告";

    private PlaceholderAd() {
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** A solid view with the word 广告 in the middle. */
    static TextView label(Context context, float textSizeSp) {
        TextView view = new TextView(context);
        view.setText(WORD);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(BACKGROUND);
        return view;
    }

    static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
