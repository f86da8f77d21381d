/*
 * Stand-in for the ad SDK's full-screen video ad: showing it lays a solid view with the word 广告
 * and a 5-second countdown over the activity's content. A tap skips it (onSkippedVideo), the end
 * of the countdown completes it (onVideoComplete); either way it is removed and onAdClose follows.
 * No video is played and nothing is reported anywhere.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.view.ViewGroup;

public class TTFullScreenVideoAd {

    private static final int DURATION_SECONDS = 5;

    private FullScreenVideoAdInteractionListener listener;

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }

    TTFullScreenVideoAd() {
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    /** ritScenes and scenes name the placement scene; the placeholder ignores them. */
    public void showFullScreenVideoAd(Activity activity, Object ritScenes, String scenes) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        CountdownAdView[] shown = new CountdownAdView[1];
        shown[0] = new CountdownAdView(activity, DURATION_SECONDS, tapped -> {
            content.removeView(shown[0]);
            if (listener == null) return;
            if (tapped) {
                listener.onSkippedVideo();
            } else {
                listener.onVideoComplete();
            }
            listener.onAdClose();
        });
        content.addView(shown[0], new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        PlaceholderAd.post(() -> {
            if (listener != null) listener.onAdShow();
        });
    }
}
