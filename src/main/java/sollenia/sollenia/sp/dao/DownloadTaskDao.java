/*
 * Room queries on download_task: insert and update whole rows, look one up by video and episode or
 * by contentId, change single columns by id, and list tasks in display order.
 */
package sollenia.sollenia.sp.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

import sollenia.sollenia.sp.model.DownloadTask;

/**
 * Download tasks. Status: 0 waiting, 1 downloading, 2 paused, 3 completed, 4 failed.
 */
@Dao
public interface DownloadTaskDao {

    @Insert
    long insert(DownloadTask task);

    @Update
    void update(DownloadTask task);

    /**
     * Null when no row matches; LIMIT 1 with no ORDER BY returns an unspecified row if duplicates
     * exist.
     */
    @Query("SELECT * FROM download_task WHERE videoId = :videoId AND episodeIndex = :episodeIndex LIMIT 1")
    DownloadTask getTaskByVideoAndEpisode(int videoId, int episodeIndex);

    @Query("SELECT * FROM download_task WHERE contentId = :contentId LIMIT 1")
    DownloadTask getTaskByContentId(String contentId);

    /**
     * The single-column updates write only the named columns, so other fields set elsewhere are
     * not overwritten as they would be with update.
     */
    @Query("UPDATE download_task SET status = :status WHERE id = :id")
    void updateStatus(int id, int status);

    @Query("UPDATE download_task SET status = :status, errorMessage = :errorMessage WHERE id = :id")
    void updateStatusWithError(int id, int status, String errorMessage);

    @Query("UPDATE download_task SET status = :status, progress = :progress, downloadedBytes = :downloadedBytes WHERE id = :id")
    void updateProgress(int id, int status, int progress, long downloadedBytes);

    @Query("UPDATE download_task SET totalBytes = :totalBytes WHERE id = :id")
    void updateTotalBytes(int id, long totalBytes);

    /**
     * Sets status 3 and progress 100 in one statement, together with the completion time.
     */
    @Query("UPDATE download_task SET status = 3, progress = 100, completeTime = :completeTime WHERE id = :id")
    void markAsCompleted(int id, long completeTime);

    @Query("DELETE FROM download_task WHERE id = :id")
    void deleteById(int id);

    /**
     * id DESC breaks ties between tasks created in the same millisecond.
     */
    @Query("SELECT * FROM download_task ORDER BY createTime DESC, id DESC")
    List<DownloadTask> getAllTasks();

    /**
     * Every task not completed: waiting, downloading, paused and failed.
     */
    @Query("SELECT * FROM download_task WHERE status != 3 ORDER BY createTime DESC, id DESC")
    List<DownloadTask> getDownloadingTasks();

    /**
     * Completed tasks, the latest completed first.
     */
    @Query("SELECT * FROM download_task WHERE status = 3 ORDER BY completeTime DESC, id DESC")
    List<DownloadTask> getCompletedTasks();
}
