/*
 * Room row for a favourite video; the constructor stamps the current time, and Room fills id
 * afterward.
 */
package sollenia.sollenia.sp.model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A favourite video.
 */
@Entity(tableName = "favorite")
public class Favorite {

    /**
     * 0 until Room assigns it on insert.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;
    /**
     * FavoriteDao checks and deletes by this, not by id.
     */
    private int videoId;
    private String videoName;
    private String coverImage;
    private String remarks;
    private String score;
    /**
     * When it was added, epoch ms.
     */
    private long timestamp;

    /**
     * Room can build rows through this constructor, matching parameters to fields by name, then
     * set id and timestamp through their setters.
     */
    public Favorite(int videoId, String videoName, String coverImage, String remarks, String score) {
        this.videoId = videoId;
        this.videoName = videoName;
        this.coverImage = coverImage;
        this.remarks = remarks;
        this.score = score;
        this.timestamp = System.currentTimeMillis();
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getVideoId() { return videoId; }

    public String getVideoName() { return videoName; }

    public String getCoverImage() { return coverImage; }

    public String getRemarks() { return remarks; }

    public String getScore() { return score; }

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
}
