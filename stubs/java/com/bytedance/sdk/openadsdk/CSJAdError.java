/*
 * Stand-in for the ad SDK's error (CSJAdError): a message. The placeholder ads never fail, so
 * nothing creates one here.
 */
package com.bytedance.sdk.openadsdk;

public class CSJAdError {

    private final String msg;

    CSJAdError(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
