// Stand-in for GSYVideoPlayer's GSYVideoOptionBuilder. The project only declares a field of this
// type and never assigns it, so the class is empty.
package com.shuyu.gsyvideoplayer.builder;

public class GSYVideoOptionBuilder {
}
