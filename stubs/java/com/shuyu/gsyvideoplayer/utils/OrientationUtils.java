// Stand-in for GSYVideoPlayer's OrientationUtils. The project only declares a field of this type
// and never assigns it, so the class is empty: nothing rotates the screen on its own here.
package com.shuyu.gsyvideoplayer.utils;

public class OrientationUtils {
}
