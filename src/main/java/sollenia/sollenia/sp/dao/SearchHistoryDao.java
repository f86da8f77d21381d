/*
 * Room queries on search_history: insert, find by exact text, delete one entry or all, and list by
 * id descending.
 */
package sollenia.sollenia.sp.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import sollenia.sollenia.sp.model.SearchHistory;

/**
 * Search history, newest first.
 */
@Dao
public interface SearchHistoryDao {

    @Insert
    void insert(SearchHistory searchHistory);

    /**
     * Matches by primary key, so pass the row from findBySearchText rather than a new
     * SearchHistory whose id is 0.
     */
    @Delete
    void delete(SearchHistory searchHistory);

    @Query("SELECT * FROM search_history WHERE searchText = :searchText LIMIT 1")
    SearchHistory findBySearchText(String searchText);

    @Query("SELECT * FROM search_history ORDER BY id DESC")
    List<SearchHistory> getAllSearchHistory();

    @Query("DELETE FROM search_history")
    void deleteAll();
}
