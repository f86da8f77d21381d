/*
 * Gson model for the video-parse reply. Besides code and msg it carries lx, which chooses how the
 * play URL is picked, and nh, which chooses the player core. getFinalPlayUrl combines lx, the
 * nested data and the caller's original URL into the address to play.
 */
package sollenia.sollenia.sp.model;

import com.google.gson.annotations.SerializedName;

/**
 * 解析视频接口返回的数据模型
 */
public class ParseVideoResponse {
    
    @SerializedName("code")
    private int code;
    
    @SerializedName("msg")
    private String msg;
    
    /**
     * Only the value 2 is given meaning here, by isDirectPlay. Any other value routes
     * getFinalPlayUrl to data.
     */
    @SerializedName("lx")
    private int lx;
    
    @SerializedName("nh")
    private String nh;
    
    @SerializedName("data")
    private ParseVideoData data;
    
    // Getter和Setter
    public int getCode() {
        return code;
    }
    
    public void setCode(int code) {
        this.code = code;
    }
    
    public String getMsg() {
        return msg;
    }
    
    public void setMsg(String msg) {
        this.msg = msg;
    }
    
    public int getLx() {
        return lx;
    }
    
    public void setLx(int lx) {
        this.lx = lx;
    }
    
    public String getNh() {
        return nh;
    }
    
    public void setNh(String nh) {
        this.nh = nh;
    }
    
    public ParseVideoData getData() {
        return data;
    }
    
    public void setData(ParseVideoData data) {
        this.data = data;
    }
    
    /**
     * 判断是否直接播放（lx=2表示直接播放）
     */
    public boolean isDirectPlay() {
        return lx == 2;
    }
    
    /**
     * 判断是否使用IjkPlayer播放内核（nh为"ijk"，不区分大小写）
     */
    public boolean useIjkPlayer() {
        // Calling equalsIgnoreCase on the literal keeps a null nh safe: "IJK" gives true, null
        // gives false.
        return "ijk".equalsIgnoreCase(nh);
    }
    
    /**
     * 获取最终播放URL
     */
    public String getFinalPlayUrl(String originalUrl) {
        // lx=2: 直接使用原始地址
        if (isDirectPlay()) {
            // With lx=2 the original URL wins even if data holds a play_url.
            return originalUrl;
        }
        
        // 其他情况: 优先使用data中返回的播放地址
        if (data != null && data.getPlayUrl() != null) {
            // For example, lx=1 with play_url "u" returns "u". If data or play_url is null, it
            // falls back to originalUrl, so the result is null only when originalUrl is.
            return data.getPlayUrl();
        }
        
        return originalUrl;
    }
    
    /**
     * 视频数据详情
     */
    public static class ParseVideoData {
        
        @SerializedName("play_url")
        private String playUrl;
        
        public String getPlayUrl() {
            return playUrl;
        }
        
        public void setPlayUrl(String playUrl) {
            this.playUrl = playUrl;
        }
    }
}
