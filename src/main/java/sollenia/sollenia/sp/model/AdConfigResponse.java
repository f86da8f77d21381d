/*
 * Gson model for the ad-configuration reply: a status code, a message and a nested data object.
 * The data object holds the app ID and the placement IDs for splash, insert, native and two banner
 * slots.
 */
package sollenia.sollenia.sp.model;

import com.google.gson.annotations.SerializedName;

public class AdConfigResponse {

    private int code;
    private String msg;
    private AdConfigData data;

    // Getter和Setter
    public int getCode() { return code; }
    public void setCode(int code) { this.code = code; }
    
    public String getMsg() { return msg; }
    public void setMsg(String msg) { this.msg = msg; }
    
    public AdConfigData getData() { return data; }
    public void setData(AdConfigData data) { this.data = data; }

    // 广告配置数据
    public static class AdConfigData {
        /**
         * Each snake_case JSON key is bound to a camelCase field. Any key absent from the reply
         * leaves its field null.
         */
        @SerializedName("app_id")
        private String appId;
        
        @SerializedName("splash_id")
        private String splashId;
        
        @SerializedName("insert_id")
        private String insertId;
        
        @SerializedName("native_id")
        private String nativeId;
        
        @SerializedName("banner_id")
        private String bannerId;

        /**
         * banner_id1 is a separate key from banner_id, so the two banner placements are kept in
         * distinct fields.
         */
        @SerializedName("banner_id1")
        private String bannerId1;

        // Getter和Setter
        public String getAppId() { return appId; }
        public void setAppId(String appId) { this.appId = appId; }
        
        public String getSplashId() { return splashId; }
        public void setSplashId(String splashId) { this.splashId = splashId; }
        
        public String getInsertId() { return insertId; }
        public void setInsertId(String insertId) { this.insertId = insertId; }
        
        public String getNativeId() { return nativeId; }
        public void setNativeId(String nativeId) { this.nativeId = nativeId; }
        
        public String getBannerId() { return bannerId; }
        public void setBannerId(String bannerId) { this.bannerId = bannerId; }

        public String getBannerId1() { return bannerId1; }
        public void setBannerId1(String bannerId1) { this.bannerId1 = bannerId1; }
    }
}
