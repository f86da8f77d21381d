package sollenia.sollenia.sp.model;

import com.google.gson.annotations.SerializedName;

/**
 * The config server's answer: the API server address to use and the white flag.
 */
public class BaseUrlResponse {

    @SerializedName("code")
    private int code;

    @SerializedName("msg")
    private String msg;

    @SerializedName("actual_url")
    private String actualUrl;

    @SerializedName("actual_white")
    private int actualWhite;

    // Read directly by the splash screen for its log.
    public String ip;
    public String meg;

    public int getCode() { return code; }

    public String getMsg() { return msg; }

    public String getActualUrl() { return actualUrl; }

    public int getActualWhite() { return actualWhite; }
}
