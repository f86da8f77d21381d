/*
 * Maps one page of a video list response: a status code, that page's VideoModel entries and the
 * total page count used for paging.
 */
package sollenia.sollenia.sp.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of videos, with the number of pages.
 */
public class VideoListResponse {

    @SerializedName("code")
    private int code;

    @SerializedName("msg")
    private String msg;

    /**
     * Starts empty, so a response without a list key yields no videos rather than null.
     */
    @SerializedName("list")
    private List<VideoModel> videoList = new ArrayList<>();

    @SerializedName("page_count")
    private int pageCount;

    public int getCode() { return code; }

    public List<VideoModel> getVideoList() { return videoList; }

    public int getPageCount() { return pageCount; }
}
