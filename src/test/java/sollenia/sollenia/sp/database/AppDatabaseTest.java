/*
 * Exercises the play-history, favourite, search-history and download-task DAOs of the Room
 * database returned by AppDatabase.getDatabase, and clears every table before each test. All DAO
 * work runs through onWorker, which runs a block on a new thread, joins it and rethrows any
 * Exception on the test thread. Results are therefore collected into arrays and lists inside the
 * block and asserted afterwards. The tests pin newest-first ordering, replacement by
 * delete-then-insert, and the status changes of a download task.
 */
package sollenia.sollenia.sp.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import sollenia.sollenia.sp.dao.DownloadTaskDao;
import sollenia.sollenia.sp.dao.FavoriteDao;
import sollenia.sollenia.sp.dao.PlayHistoryDao;
import sollenia.sollenia.sp.dao.SearchHistoryDao;
import sollenia.sollenia.sp.model.DownloadTask;
import sollenia.sollenia.sp.model.Favorite;
import sollenia.sollenia.sp.model.PlayHistory;
import sollenia.sollenia.sp.model.SearchHistory;

/**
 * The database rules the screens and the download manager rest on. DAO calls run on a worker
 * thread, as in the app (Room refuses the main thread).
 */
@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    private AppDatabase db;

    @Before
    public void setUp() throws Exception {
        db = AppDatabase.getDatabase(RuntimeEnvironment.getApplication());
        // Clearing inside setUp gives each test empty tables regardless of what earlier tests
        // wrote.
        onWorker(db::clearAllTables);
    }

    @Test
    public void oneInstanceOnTheApplicationContext() {
        // Repeated calls with the same application context must return the identical object.
        assertSame(db, AppDatabase.getDatabase(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void historyNewestFirstAndReplacedPerVideo() throws Exception {
        PlayHistoryDao dao = db.playHistoryDao();
        List<PlayHistory> recent = new ArrayList<>();
        // A one-element array lets the lambda pass a result out, because captured locals must be
        // effectively final.
        PlayHistory[] one = new PlayHistory[1];
        onWorker(() -> {
            dao.insert(new PlayHistory(1, "A", "u1", "S1", 0, 1000L));
            dao.insert(new PlayHistory(2, "B", "u2", "S1", 1, 2000L));
            // the player: delete the video's row, then insert the new one
            dao.deleteByVideoId(1);
            // Re-inserting video 1 makes it the newest row. It therefore comes before video 2 even
            // though video 2 was inserted after video 1's first row.
            dao.insert(new PlayHistory(1, "A", "u3", "S2", 2, 45_000L));
            // The limit of 20 is above the two rows present, so it trims nothing here.
            recent.addAll(dao.getRecentPlayHistory(20));
            one[0] = dao.getPlayHistoryByVideoId(1);
        });
        assertEquals(2, recent.size());
        assertEquals(1, recent.get(0).getVideoId());
        assertEquals(2, recent.get(1).getVideoId());
        // The row read back carries only the second insert's values (position 45000, episode 2,
        // source S2), so the old row did not survive.
        assertEquals(45_000L, one[0].getPlayPosition());
        assertEquals(2, one[0].getCurrentEpisode());
        assertEquals("S2", one[0].getCurrentSource());
    }

    @Test
    public void favouriteAddedFoundAndRemoved() throws Exception {
        FavoriteDao dao = db.favoriteDao();
        boolean[] found = new boolean[3];
        onWorker(() -> {
            // Before the insert, video 7 is not a favourite; after deleteByVideoId, it is not one
            // again.
            found[0] = dao.isFavorite(7);
            dao.insert(new Favorite(7, "A", "pic", "HD", "8.5"));
            found[1] = dao.isFavorite(7);
            dao.deleteByVideoId(7);
            found[2] = dao.isFavorite(7);
        });
        assertFalse(found[0]);
        assertTrue(found[1]);
        assertFalse(found[2]);
    }

    @Test
    public void searchHistoryNewestFirstDeletedAndCleared() throws Exception {
        SearchHistoryDao dao = db.searchHistoryDao();
        List<String> first = new ArrayList<>();
        List<String> afterDelete = new ArrayList<>();
        int[] afterClear = new int[1];
        onWorker(() -> {
            for (String text : new String[]{"a", "b", "c"}) {
                dao.insert(new SearchHistory(text));
            }
            // the search screen's save path for a repeated search: find, delete, insert
            dao.delete(dao.findBySearchText("a"));
            dao.insert(new SearchHistory("a"));
            for (SearchHistory h : dao.getAllSearchHistory()) first.add(h.getSearchText());
            // Index 1 of a, c, b is "c", so removing it leaves a, b.
            dao.delete(dao.getAllSearchHistory().get(1));
            for (SearchHistory h : dao.getAllSearchHistory()) afterDelete.add(h.getSearchText());
            dao.deleteAll();
            afterClear[0] = dao.getAllSearchHistory().size();
        });
        assertEquals(List.of("a", "c", "b"), first);
        assertEquals(List.of("a", "b"), afterDelete);
        assertEquals(0, afterClear[0]);
    }

    @Test
    public void downloadTaskFoundAndMovedToCompletedWhenMarked() throws Exception {
        DownloadTaskDao dao = db.downloadTaskDao();
        DownloadTask[] found = new DownloadTask[3];
        List<List<DownloadTask>> lists = new ArrayList<>();
        onWorker(() -> {
            DownloadTask task = new DownloadTask();
            task.setVideoId(5);
            task.setEpisodeIndex(2);
            task.setVideoName("A");
            task.setCreateTime(System.currentTimeMillis());
            // generateContentId(5, 2) is computed the same way for the insert and for the lookup
            // below, so both refer to video 5, episode 2.
            task.setContentId(DownloadTask.generateContentId(5, 2));
            // insert returns the new row id as a long; it is narrowed to int for updateStatus and
            // markAsCompleted.
            int id = (int) dao.insert(task);
            dao.updateStatus(id, 1);
            found[0] = dao.getTaskByContentId(DownloadTask.generateContentId(5, 2));
            found[1] = dao.getTaskByVideoAndEpisode(5, 2);
            found[2] = dao.getTaskByVideoAndEpisode(5, 3);
            // With status 1, the task is listed as downloading (one entry) and not as completed
            // (zero entries).
            lists.add(dao.getDownloadingTasks());
            lists.add(dao.getCompletedTasks());
            // After marking, the task leaves the downloading list. It becomes the only completed
            // task, with status 3 and completion time 123.
            dao.markAsCompleted(id, 123L);
            lists.add(dao.getDownloadingTasks());
            lists.add(dao.getCompletedTasks());
        });
        // Looking up by content id and by video plus episode must return the same row. Episode 3
        // has no row, so that lookup yields null.
        assertEquals(found[0].getId(), found[1].getId());
        assertEquals(1, found[0].getStatus());
        assertNull(found[2]);
        assertEquals(1, lists.get(0).size());
        assertEquals(0, lists.get(1).size());
        assertEquals(0, lists.get(2).size());
        assertEquals(3, lists.get(3).get(0).getStatus());
        assertEquals(123L, lists.get(3).get(0).getCompleteTime());
    }

    /**
     * Unlike Runnable, this allows the block to throw checked exceptions, which onWorker passes
     * back to the caller.
     */
    private interface Work {
        void run() throws Exception;
    }

    /**
     * join() makes the call synchronous: once it returns, everything the block wrote into the
     * captured arrays and lists is visible to the test thread. Only an Exception is caught and
     * rethrown here.
     */
    private static void onWorker(Work work) throws Exception {
        Exception[] error = new Exception[1];
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } catch (Exception e) {
                error[0] = e;
            }
        });
        thread.start();
        thread.join();
        if (error[0] != null) throw error[0];
    }
}
