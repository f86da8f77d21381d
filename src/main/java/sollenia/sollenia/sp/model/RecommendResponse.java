package sollenia.sollenia.sp.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The recommend (and private custom) answer: a list of sections, each with its videos.
 */
public class RecommendResponse {

    @SerializedName("code")
    private int code;

    @SerializedName("msg")
    private String msg;

    @SerializedName("list")
    private List<RecommendItem> list;

    public int getCode() { return code; }

    public List<RecommendItem> getList() { return list; }

    public static class RecommendItem {

        @SerializedName("name")
        private String name;

        /**
         * "轮播图" or "banner" marks the banner section.
         */
        @SerializedName("lx")
        private String lx;

        @SerializedName("icon")
        private String icon;

        @SerializedName("show_ad")
        private boolean showAd;

        /**
         * Gson fills it with an ArrayList, which can go into an Intent as Serializable.
         */
        @SerializedName("video_list")
        private List<VideoModel> videoList;

        public String getName() { return name; }

        public String getLx() { return lx; }

        public String getIcon() { return icon; }

        public boolean isShowAd() { return showAd; }

        public List<VideoModel> getVideoList() { return videoList; }
    }
}
