/*
 * Stand-in for the analytics SDK's set-up call, which App.initUMengSDK() makes with the app's
 * channel. It only logs the channel: nothing is collected or sent.
 */
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {

    private static final String TAG = "UMConfigure";

    public static void init(Context context, String channel) {
        Log.d(TAG, "init, channel=" + channel + " (stand-in: nothing is collected or sent)");
    }
}
