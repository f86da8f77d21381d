/*
 * Wraps the detail payload in a status envelope: code reports the outcome and data carries the
 * VideoDetailData, which stays null when the key is absent.
 */
package sollenia.sollenia.sp.model;

import com.google.gson.annotations.SerializedName;

/**
 * A video's detail envelope.
 */
public class VideoDetailResponse {

    @SerializedName("code")
    private int code;

    @SerializedName("msg")
    private String msg;

    @SerializedName("data")
    private VideoDetailData data;

    public int getCode() { return code; }

    public VideoDetailData getData() { return data; }
}
