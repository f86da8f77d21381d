/*
 * Room queries on favorite: add a row, test and delete by videoId, list all, and delete by row id
 * or clear.
 */
package sollenia.sollenia.sp.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import sollenia.sollenia.sp.model.Favorite;

/**
 * Favourites, newest first.
 */
@Dao
public interface FavoriteDao {

    @Insert
    void insert(Favorite favorite);

    /**
     * EXISTS yields 0 or 1, mapped to false or true.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM favorite WHERE videoId = :videoId)")
    boolean isFavorite(int videoId);

    /**
     * Removes every row of that video, duplicates included.
     */
    @Query("DELETE FROM favorite WHERE videoId = :videoId")
    void deleteByVideoId(int videoId);

    @Query("SELECT * FROM favorite ORDER BY timestamp DESC, id DESC")
    List<Favorite> getAllFavorites();

    @Query("DELETE FROM favorite WHERE id = :id")
    void deleteFavoriteById(int id);

    @Query("DELETE FROM favorite")
    void clearAllFavorites();
}
