/*
 * Room database over four entities at schema version 1, exposing one DAO per table and opened once
 * through double-checked locking in getDatabase.
 */
package sollenia.sollenia.sp.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import sollenia.sollenia.sp.dao.DownloadTaskDao;
import sollenia.sollenia.sp.dao.FavoriteDao;
import sollenia.sollenia.sp.dao.PlayHistoryDao;
import sollenia.sollenia.sp.dao.SearchHistoryDao;
import sollenia.sollenia.sp.model.DownloadTask;
import sollenia.sollenia.sp.model.Favorite;
import sollenia.sollenia.sp.model.PlayHistory;
import sollenia.sollenia.sp.model.SearchHistory;

/**
 * The app's local database: play history, favourites, search history and downloads. One instance
 * per process, opened on the application context.
 */
@Database(entities = {PlayHistory.class, Favorite.class, SearchHistory.class, DownloadTask.class},
        version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    // volatile makes a fully built instance visible to threads that skip the lock.
    private static volatile AppDatabase instance;

    public abstract PlayHistoryDao playHistoryDao();

    public abstract FavoriteDao favoriteDao();

    public abstract SearchHistoryDao searchHistoryDao();

    public abstract DownloadTaskDao downloadTaskDao();

    public static AppDatabase getDatabase(Context context) {
        // The second check inside the lock stops two threads that both saw null from each building
        // a database.
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // Uses the application context so the database does not hold an Activity;
                    // without allowMainThreadQueries, Room rejects queries on the main thread, so
                    // DAO calls must run off it.
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            AppDatabase.class, "app_database").build();
                }
            }
        }
        return instance;
    }
}
