/*
 * Gson target for search results: the code, message and list of VideoModel.
 */
package sollenia.sollenia.sp.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Search results.
 */
public class SearchResponse {

    @SerializedName("code")
    private int code;

    @SerializedName("msg")
    private String msg;

    /**
     * No default, so it is null when the answer has no list.
     */
    @SerializedName("list")
    private List<VideoModel> list;

    public int getCode() { return code; }

    public List<VideoModel> getList() { return list; }
}
