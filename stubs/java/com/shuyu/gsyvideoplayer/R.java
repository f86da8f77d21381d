// Stand-in for the GSYVideoPlayer library's R class (the library is not served by any registry).
// Holds the ids of the library's standard control views that the project and the stand-in player
// look up. As in a real build, where a library's R carries the numbers of the app's merged R, each
// value equals the app R.java's number for the same id. No other resources.
package com.shuyu.gsyvideoplayer;

public final class R {
    public static final class id {
        public static final int back = 0x7f0a0086;
        public static final int current = 0x7f0a0128;
        public static final int fullscreen = 0x7f0a01b5;
        public static final int layout_bottom = 0x7f0a04a1;
        public static final int layout_top = 0x7f0a04a3;
        public static final int loading = 0x7f0a04bb;
        public static final int progress = 0x7f0a0581;
        public static final int start = 0x7f0a0626;
        public static final int surface_container = 0x7f0a0636;
        public static final int title = 0x7f0a0666;
        public static final int total = 0x7f0a0673;
    }
}
