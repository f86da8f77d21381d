package sollenia.sollenia.sp.model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A past search. A repeated search is deleted and inserted again, so a larger id is a newer one.
 */
@Entity(tableName = "search_history")
public class SearchHistory {

    @PrimaryKey(autoGenerate = true)
    private int id;
    private String searchText;

    public SearchHistory(String searchText) {
        this.searchText = searchText;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getSearchText() { return searchText; }
}
