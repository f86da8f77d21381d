/*
 * Stand-in for the ad SDK's express (template) ad: its view is a solid view with the word 广告 at
 * the requested size. render() reports success on the main thread; the ad counts as shown once it
 * is rendered and its view is on screen; a tap reports a click. Nothing is reported anywhere.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TTNativeExpressAd {

    private static final int INTERACTION_TYPE = 2;

    private final TextView view;
    private final float widthDp;
    private final float heightDp;
    private ExpressAdInteractionListener listener;
    private boolean rendered = false;
    private boolean shown = false;
    private boolean destroyed = false;

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    TTNativeExpressAd(Context context, float widthDp, float heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
        view = PlaceholderAd.label(context, 18);
        view.setLayoutParams(new ViewGroup.LayoutParams(
                widthDp > 0 ? PlaceholderAd.dpToPx(context, widthDp) : ViewGroup.LayoutParams.MATCH_PARENT,
                heightDp > 0 ? PlaceholderAd.dpToPx(context, heightDp) : ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setOnClickListener(v -> {
            if (listener != null) listener.onAdClicked(v, INTERACTION_TYPE);
        });
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                showIfVisible();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    public void render() {
        PlaceholderAd.post(() -> {
            if (destroyed) return;
            rendered = true;
            if (listener != null) listener.onRenderSuccess(view, widthDp, heightDp);
            showIfVisible();
        });
    }

    public View getExpressAdView() {
        return destroyed ? null : view;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private void showIfVisible() {
        if (rendered && !shown && !destroyed && view.isAttachedToWindow() && listener != null) {
            shown = true;
            listener.onAdShow(view, INTERACTION_TYPE);
        }
    }
}
