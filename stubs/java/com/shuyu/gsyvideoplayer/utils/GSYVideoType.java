// Stand-in for GSYVideoPlayer's GSYVideoType: keeps the chosen show type (scale mode). No picture
// is drawn by the stand-in player, so the value only records the choice.
package com.shuyu.gsyvideoplayer.utils;

public class GSYVideoType {

    /** 0 原始比例 (default), 1 16:9, 2 4:3, 3 填充屏幕, 4 原始. */
    private static int sShowType = 0;

    public static void setShowType(int type) {
        sShowType = type;
    }
}
