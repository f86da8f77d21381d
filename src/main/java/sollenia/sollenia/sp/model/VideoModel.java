/*
 * Gson model for one video item, mapping the vod_* and type_id JSON keys onto fields. It
 * implements Serializable so instances can be written into a Bundle or Intent extra.
 */
package sollenia.sollenia.sp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VideoModel implements Serializable {
    /**
     * A fixed serialVersionUID lets serialized instances still be read after compatible field
     * changes.
     */
    private static final long serialVersionUID = 1L;
    @SerializedName("vod_id")
    private int vodId;
    @SerializedName("vod_name")
    private String vodName;
    @SerializedName("vod_pic")
    private String vodPic;
    /**
     * vodPicSlide and vodHits have getters but no setters, so only Gson deserialization fills
     * them.
     */
    @SerializedName("vod_pic_slide")
    private String vodPicSlide;
    /**
     * The score, hit count and add time are kept as Strings exactly as received, with no numeric
     * parsing.
     */
    @SerializedName("vod_score")
    private String vodScore;
    @SerializedName("type_id")
    private int typeId;
    @SerializedName("vod_en")
    private String vodEn;
    @SerializedName("vod_time_add")
    private String vodTimeAdd;

    @SerializedName("vod_remarks")
    private String vodRemarks;
    @SerializedName("vod_hits")
    private String vodHits;

    // Getter和Setter
    public int getVodId() { return vodId; }
    public void setVodId(int vodId) { this.vodId = vodId; }
    
    public String getVodName() { return vodName; }
    public void setVodName(String vodName) { this.vodName = vodName; }
    
    public String getVodPic() { return vodPic; }
    public void setVodPic(String vodPic) { this.vodPic = vodPic; }
    public String getVodScore() { return vodScore; }
    public String getVodPicSlide() { return vodPicSlide; }
    public void setVodScore(String vodScore) { this.vodScore = vodScore; }
    
    public int getTypeId() { return typeId; }
    public void setTypeId(int typeId) { this.typeId = typeId; }
    
    public String getVodEn() { return vodEn; }
    public void setVodEn(String vodEn) { this.vodEn = vodEn; }
    
    public String getVodTimeAdd() { return vodTimeAdd; }
    public String getVodHits() { return vodHits; }
    public void setVodTimeAdd(String vodTimeAdd) { this.vodTimeAdd = vodTimeAdd; }
    
    public String getVodRemarks() { return vodRemarks; }
    public void setVodRemarks(String vodRemarks) { this.vodRemarks = vodRemarks; }

}
