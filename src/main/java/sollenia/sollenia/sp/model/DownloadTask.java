/*
 * Room row for one episode download, plus two static helpers: generateContentId builds the key
 * stored in contentId and looked up by the DAO, and formatFileSize turns byte counts into display
 * text.
 */
package sollenia.sollenia.sp.model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Locale;

/**
 * One episode download. Status: 0 waiting, 1 downloading, 2 paused, 3 completed, 4 failed.
 */
@Entity(tableName = "download_task")
public class DownloadTask {

    /**
     * 0 until inserted; Room assigns it on insert.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;
    private int videoId;
    private String videoName;
    private String episodeName;
    /**
     * Together with videoId, identifies the episode; the DAO looks a task up by this pair.
     */
    private int episodeIndex;
    private String downloadUrl;
    private String coverImage;
    /**
     * The download's id in the player's download manager.
     */
    private String contentId;
    /**
     * One of the five status codes listed above; the DAO filters and sorts on 3, completed.
     */
    private int status;
    /**
     * Percent; negative when unknown.
     */
    private int progress;
    private long downloadedBytes;
    /**
     * 0 or less when unknown.
     */
    private long totalBytes;
    /**
     * Download lists sort on it, newest first.
     */
    private long createTime;
    /**
     * Set by markAsCompleted; the completed list sorts on it.
     */
    private long completeTime;
    private String errorMessage;

    /**
     * Room builds rows through this constructor and the setters.
     */
    public DownloadTask() {
    }

    /**
     * Video 12, episode 3 gives "12_3".
     */
    public static String generateContentId(int videoId, int episodeIndex) {
        return videoId + "_" + episodeIndex;
    }

    public static String formatFileSize(long bytes) {
        // Negative counts also land here, e.g. -1 gives "-1 B".
        if (bytes < 1024) {
            return bytes + " B";
        }
        // Long constants keep the comparisons in long arithmetic.
        if (bytes < 1024L * 1024) {
            // 1536 bytes gives 1536 / 1024.0 = 1.5, shown as "1.5 KB"; Locale.US keeps the decimal
            // point a dot.
            return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        }
        if (bytes < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024));
        }
        // Two decimals from 1 GiB up: 5368709120 bytes gives "5.00 GB".
        return String.format(Locale.US, "%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getVideoId() { return videoId; }
    public void setVideoId(int videoId) { this.videoId = videoId; }

    public String getVideoName() { return videoName; }
    public void setVideoName(String videoName) { this.videoName = videoName; }

    public String getEpisodeName() { return episodeName; }
    public void setEpisodeName(String episodeName) { this.episodeName = episodeName; }

    public int getEpisodeIndex() { return episodeIndex; }
    public void setEpisodeIndex(int episodeIndex) { this.episodeIndex = episodeIndex; }

    public String getDownloadUrl() { return downloadUrl; }
    public void setDownloadUrl(String downloadUrl) { this.downloadUrl = downloadUrl; }

    public String getCoverImage() { return coverImage; }
    public void setCoverImage(String coverImage) { this.coverImage = coverImage; }

    public String getContentId() { return contentId; }
    public void setContentId(String contentId) { this.contentId = contentId; }

    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }

    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }

    public long getDownloadedBytes() { return downloadedBytes; }
    public void setDownloadedBytes(long downloadedBytes) { this.downloadedBytes = downloadedBytes; }

    public long getTotalBytes() { return totalBytes; }
    public void setTotalBytes(long totalBytes) { this.totalBytes = totalBytes; }

    public long getCreateTime() { return createTime; }
    public void setCreateTime(long createTime) { this.createTime = createTime; }

    public long getCompleteTime() { return completeTime; }
    public void setCompleteTime(long completeTime) { this.completeTime = completeTime; }

    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
}
