/*
 * Room row written by the player; the constructor takes the playback state and stamps the current
 * time, while the cover image is set separately.
 */
package sollenia.sollenia.sp.model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One row of play history: where a video was left (source, 0-based episode, position in ms).
 */
@Entity(tableName = "play_history")
public class PlayHistory {

    /**
     * 0 until Room assigns it on insert.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;
    /**
     * PlayHistoryDao reads and deletes rows by this.
     */
    private int videoId;
    private String videoName;
    private String episodeUrl;
    private String currentSource;
    private int currentEpisode;
    private long playPosition;
    /**
     * Not a constructor parameter, so it stays null unless setCoverImage is called.
     */
    private String coverImage;
    /**
     * When the row was written, epoch ms.
     */
    private long timestamp;

    /**
     * Room matches these parameters to fields by name and fills id, coverImage and timestamp
     * through setters after construction.
     */
    public PlayHistory(int videoId, String videoName, String episodeUrl, String currentSource,
                       int currentEpisode, long playPosition) {
        this.videoId = videoId;
        this.videoName = videoName;
        this.episodeUrl = episodeUrl;
        this.currentSource = currentSource;
        this.currentEpisode = currentEpisode;
        this.playPosition = playPosition;
        this.timestamp = System.currentTimeMillis();
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getVideoId() { return videoId; }

    public String getVideoName() { return videoName; }

    public String getEpisodeUrl() { return episodeUrl; }

    public String getCurrentSource() { return currentSource; }

    public int getCurrentEpisode() { return currentEpisode; }

    public long getPlayPosition() { return playPosition; }

    public String getCoverImage() { return coverImage; }
    public void setCoverImage(String coverImage) { this.coverImage = coverImage; }

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
}
