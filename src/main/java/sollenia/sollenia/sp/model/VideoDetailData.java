/*
 * Holds one video's detail fields as Gson maps them from snake_case JSON keys, with a getter for
 * each. The class has no setters, so its values come only from deserialization. The play sources
 * arrive as a list of VodUrlWithPlayer.
 */
package sollenia.sollenia.sp.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A video's details with its play sources.
 */
public class VideoDetailData {

    @SerializedName("vod_name")
    private String vodName;

    @SerializedName("vod_score")
    private String vodScore;

    @SerializedName("vod_pic")
    private String vodPic;

    @SerializedName("vod_remarks")
    private String vodRemarks;

    @SerializedName("vod_year")
    private String vodYear;

    @SerializedName("vod_area")
    private String vodArea;

    /**
     * A primitive, so a missing type_id key leaves it 0 rather than null.
     */
    @SerializedName("type_id")
    private int typeId;

    @SerializedName("vod_director")
    private String vodDirector;

    @SerializedName("vod_actor")
    private String vodActor;

    /**
     * May contain HTML tags.
     */
    @SerializedName("vod_content")
    private String vodContent;

    /**
     * Initialized empty so that, when the JSON has no vod_url_with_player key, callers that walk
     * the sources get an empty list instead of null.
     */
    @SerializedName("vod_url_with_player")
    private List<VodUrlWithPlayer> vodUrlWithPlayer = new ArrayList<>();

    public String getVodName() { return vodName; }

    public String getVodScore() { return vodScore; }

    public String getVodPic() { return vodPic; }

    public String getVodRemarks() { return vodRemarks; }

    public String getVodYear() { return vodYear; }

    public String getVodArea() { return vodArea; }

    public int getTypeId() { return typeId; }

    public String getVodDirector() { return vodDirector; }

    public String getVodActor() { return vodActor; }

    public String getVodContent() { return vodContent; }

    public List<VodUrlWithPlayer> getVodUrlWithPlayer() { return vodUrlWithPlayer; }
}
