/*
 * Room queries on play_history: write a row, read the newest for a video, list all or the most
 * recent, and delete by video, row id or all.
 */
package sollenia.sollenia.sp.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import sollenia.sollenia.sp.model.PlayHistory;

/**
 * Play history, newest first. The player keeps one row per video (delete, then insert).
 */
@Dao
public interface PlayHistoryDao {

    @Insert
    void insert(PlayHistory playHistory);

    /**
     * Null when the video has no row; if several exist, the newest is returned.
     */
    @Query("SELECT * FROM play_history WHERE videoId = :videoId ORDER BY timestamp DESC, id DESC LIMIT 1")
    PlayHistory getPlayHistoryByVideoId(int videoId);

    @Query("DELETE FROM play_history WHERE videoId = :videoId")
    void deleteByVideoId(int videoId);

    @Query("SELECT * FROM play_history ORDER BY timestamp DESC, id DESC")
    List<PlayHistory> getAllPlayHistory();

    /**
     * A limit of 0 returns nothing; SQLite treats a negative limit as no limit.
     */
    @Query("SELECT * FROM play_history ORDER BY timestamp DESC, id DESC LIMIT :limit")
    List<PlayHistory> getRecentPlayHistory(int limit);

    @Query("DELETE FROM play_history WHERE id = :id")
    void deletePlayHistoryById(int id);

    @Query("DELETE FROM play_history")
    void clearAllPlayHistory();
}
