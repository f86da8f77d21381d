/*
 * Keeps one shared ExoPlayer DownloadManager and SimpleCache in sync with a table of DownloadTask
 * rows reached through DownloadTaskDao. The public start, pause, resume, cancel and retry methods
 * each queue work on a single-thread executor: that work writes the row, sends the matching
 * command to DownloadService and posts a callback to listeners on the main thread. The inner
 * listener receives the manager's state changes and maps them back onto the row's integer status
 * (0 queued, 1 downloading, 2 stopped, 3 completed, 4 failed). getInstance must be called before
 * anything else, and release shuts down the manager, the cache and both executors.
 */
package sollenia.sollenia.sp.download;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sollenia.sollenia.sp.dao.DownloadTaskDao;
import sollenia.sollenia.sp.database.AppDatabase;
import sollenia.sollenia.sp.model.DownloadTask;
import sollenia.sollenia.sp.service.DownloadService;

/**
 * 视频下载管理器 - 单例模式
 * 基于 ExoPlayer DownloadManager 实现视频下载
 */
public class VideoDownloadManager {
    
    private static final String TAG = "VideoDownloadManager";
    /**
     * Subdirectory created under the app's external files directory; the SimpleCache stores
     * downloaded media there.
     */
    private static final String DOWNLOAD_CONTENT_DIRECTORY = "downloads";
    /**
     * Used both as the size of the download thread pool and as the manager's parallel download
     * limit, so the two stay equal.
     */
    private static final int MAX_PARALLEL_DOWNLOADS = 3;
    
    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile VideoDownloadManager instance;
    
    /**
     * Application context, so the process-wide singleton holds no Activity.
     */
    private final Context context;
    /**
     * Used for every listener callback and for the one-second progress poll, so both run on the UI
     * thread.
     */
    private final Handler mainHandler;
    /**
     * A single thread runs every DAO write and every activeDownloads change, in the order they
     * were queued; that is why the plain HashMap is only touched from here.
     */
    private final ExecutorService executor;
    /**
     * Handed to DownloadManager, which runs the actual byte transfers on it.
     */
    private final ExecutorService downloadExecutor;
    /**
     * One provider backs both the SimpleCache index and the manager's download index.
     */
    private final StandaloneDatabaseProvider databaseProvider;
    private final SimpleCache downloadCache;
    private final DownloadManager downloadManager;
    private final DownloadTaskDao downloadTaskDao;
    
    // 下载任务映射 (contentId -> DownloadTask)
    private final Map<String, DownloadTask> activeDownloads = new HashMap<>();
    
    // 下载事件监听器
    private final List<DownloadListener> listeners = new ArrayList<>();
    
    /**
     * Every method is called on the main thread through mainHandler. newState uses the same
     * integer codes as the task row's status.
     */
    public interface DownloadListener {
        void onDownloadProgress(DownloadTask task, int progress, long downloadedBytes, long totalBytes);
        void onDownloadStateChanged(DownloadTask task, int newState);
        void onDownloadError(DownloadTask task, String errorMessage);
    }
    
    /**
     * Setup order matters: the cache needs the directory and the database provider, and the
     * manager needs the cache and the HTTP factory. At the end, resumeDownloads restarts downloads
     * that were left in the persisted index.
     */
    private VideoDownloadManager(Context context) {
        this.context = context.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newSingleThreadExecutor();
        
        // 获取下载任务 DAO
        this.downloadTaskDao = AppDatabase.getDatabase(context).downloadTaskDao();
        
        // 创建下载目录
        File downloadDirectory = new File(context.getExternalFilesDir(null), DOWNLOAD_CONTENT_DIRECTORY);
        // Creates the downloads directory, and any missing parent directories, on first run.
        if (!downloadDirectory.exists()) {
            downloadDirectory.mkdirs();
        }
        
        // 初始化缓存
        databaseProvider = new StandaloneDatabaseProvider(context);
        // NoOpCacheEvictor never evicts anything, so downloaded media stays in the cache until its
        // download is removed.
        downloadCache = new SimpleCache(downloadDirectory, new NoOpCacheEvictor(), databaseProvider);
        
        // 创建数据源工厂
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(15000)
                .setAllowCrossProtocolRedirects(true);
        
        CacheDataSource.Factory cacheDataSourceFactory = new CacheDataSource.Factory()
                .setCache(downloadCache)
                .setUpstreamDataSourceFactory(httpDataSourceFactory)
                .setCacheWriteDataSinkFactory(null); // null = 只读缓存
        
        // 创建下载管理器
        downloadExecutor = Executors.newFixedThreadPool(MAX_PARALLEL_DOWNLOADS);
        // The manager writes into downloadCache through the HTTP factory and records each download
        // under its request id, which is the task's contentId.
        downloadManager = new DownloadManager(
                context,
                databaseProvider,
                downloadCache,
                httpDataSourceFactory,
                downloadExecutor
        );
        
        // 设置最大并行下载数
        downloadManager.setMaxParallelDownloads(MAX_PARALLEL_DOWNLOADS);
        
        // 添加下载事件监听
        downloadManager.addListener(new DownloadManagerListener());
        
        // 恢复所有下载
        downloadManager.resumeDownloads();
    }
    
    /**
     * The context is only read on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static VideoDownloadManager getInstance(Context context) {
        if (instance == null) {
            synchronized (VideoDownloadManager.class) {
                if (instance == null) {
                    instance = new VideoDownloadManager(context);
                }
            }
        }
        return instance;
    }
    
    public SimpleCache getDownloadCache() {
        return downloadCache;
    }
    
    public DownloadManager getDownloadManager() {
        return downloadManager;
    }
    
    /**
     * Builds a new factory on each call for playing downloaded media. A null write sink makes the
     * cache read-only, so bytes that miss the cache are fetched over HTTP but not stored.
     * FLAG_IGNORE_CACHE_ON_ERROR switches reading to the network after a cache error.
     */
    public CacheDataSource.Factory getCacheDataSourceFactory() {
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(15000)
                .setAllowCrossProtocolRedirects(true);
        
        return new CacheDataSource.Factory()
                .setCache(downloadCache)
                .setUpstreamDataSourceFactory(httpDataSourceFactory)
                .setCacheWriteDataSinkFactory(null) // null = 只读缓存
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    }
    
    /**
     * Duplicates, compared with equals, are ignored, so a listener registered twice is still
     * called once per event.
     */
    public void addListener(DownloadListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    
    public void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }
    
    /**
     * 开始下载视频
     */
    public void startDownload(final DownloadTask inputTask) {
        // DAO queries cannot run on the main thread, so all the work happens on executor and the
        // method returns at once.
        executor.execute(() -> {
            DownloadTask task = inputTask;
            try {
                // 检查任务是否已存在
                DownloadTask existingTask = downloadTaskDao.getTaskByVideoAndEpisode(
                        task.getVideoId(), task.getEpisodeIndex());
                
                // A row already in the database for this video and episode decides the outcome:
                // status 3 reports an error and stops here, and any other status is downloaded
                // again using the stored row.
                if (existingTask != null) {
                    if (existingTask.getStatus() == 3) {
                        notifyError(task, "该视频已下载完成");
                        return;
                    }
                    // From here on the stored row's contentId, id and download URL are used in
                    // place of the values in inputTask.
                    task = existingTask;
                } else {
                    // 生成内容ID
                    task.setContentId(DownloadTask.generateContentId(
                            task.getVideoId(), task.getEpisodeIndex()));
                    // 保存到数据库
                    long id = downloadTaskDao.insert(task);
                    // The row id returned by insert is narrowed to int to fit the task's id field.
                    task.setId((int) id);
                }
                
                // 更新任务状态
                task.setStatus(1);
                // The row is marked downloading before the request is sent, so the UI shows it at
                // once even if the manager takes time to report.
                downloadTaskDao.updateStatus(task.getId(), 1);
                
                // 创建下载请求
                DownloadRequest downloadRequest = new DownloadRequest.Builder(
                        task.getContentId(),
                        Uri.parse(task.getDownloadUrl()))
                        .build();
                
                // 添加下载请求到下载服务
                com.google.android.exoplayer2.offline.DownloadService.sendAddDownload(
                        context,
                        DownloadService.class,
                        downloadRequest,
                        false);
                
                // 记录活跃下载
                activeDownloads.put(task.getContentId(), task);
                
                notifyStateChanged(task, 1);
                
            } catch (Exception e) {
                // Any failure above marks the task as failed (4) in memory and in the database and
                // reports the exception message to listeners.
                e.printStackTrace();
                task.setStatus(4);
                task.setErrorMessage(e.getMessage());
                downloadTaskDao.updateStatusWithError(task.getId(), 4, e.getMessage());
                notifyError(task, e.getMessage());
            }
        });
    }
    
    /**
     * 暂停下载
     */
    public void pauseDownload(final DownloadTask task) {
        executor.execute(() -> {
            try {
                // A non-zero stop reason (here 1) makes the manager stop the download while
                // keeping what has already been downloaded. The manager later reports
                // STATE_STOPPED, and the listener writes status 2 again.
                com.google.android.exoplayer2.offline.DownloadService.sendSetStopReason(
                        context,
                        DownloadService.class,
                        task.getContentId(),
                        1,
                        false);
                
                downloadTaskDao.updateStatus(task.getId(), 2);
                notifyStateChanged(task, 2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
    
    /**
     * 恢复下载
     */
    public void resumeDownload(final DownloadTask task) {
        executor.execute(() -> {
            try {
                // STOP_REASON_NONE clears the stop reason, so the manager may queue and restart
                // the download.
                com.google.android.exoplayer2.offline.DownloadService.sendSetStopReason(
                        context,
                        DownloadService.class,
                        task.getContentId(),
                        Download.STOP_REASON_NONE,
                        false);
                
                downloadTaskDao.updateStatus(task.getId(), 1);
                notifyStateChanged(task, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
    
    /**
     * 取消下载
     */
    public void cancelDownload(final DownloadTask task) {
        executor.execute(() -> {
            try {
                // Removes the download and its cached data in the manager. The row is deleted
                // right away, so when onDownloadRemoved fires later it finds no row and does
                // nothing.
                com.google.android.exoplayer2.offline.DownloadService.sendRemoveDownload(
                        context,
                        DownloadService.class,
                        task.getContentId(),
                        false);
                
                downloadTaskDao.deleteById(task.getId());
                activeDownloads.remove(task.getContentId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
    
    /**
     * 重试下载
     */
    public void retryDownload(final DownloadTask task) {
        executor.execute(() -> {
            // 重置错误状态
            task.setStatus(0);
            task.setErrorMessage(null);
            task.setProgress(0);
            downloadTaskDao.update(task);
            
            // 重新开始下载
            retryDownloadInternal(task);
        });
    }
    
    /**
     * The same as the end of startDownload without the duplicate check, so the task must already
     * have its id and contentId from the database.
     */
    private void retryDownloadInternal(DownloadTask task) {
        try {
            task.setStatus(1);
            downloadTaskDao.updateStatus(task.getId(), 1);
            
            DownloadRequest downloadRequest = new DownloadRequest.Builder(
                    task.getContentId(),
                    Uri.parse(task.getDownloadUrl()))
                    .build();
            
            com.google.android.exoplayer2.offline.DownloadService.sendAddDownload(
                    context,
                    DownloadService.class,
                    downloadRequest,
                    false);
            
            activeDownloads.put(task.getContentId(), task);
            notifyStateChanged(task, 1);
        } catch (Exception e) {
            e.printStackTrace();
            task.setStatus(4);
            task.setErrorMessage(e.getMessage());
            downloadTaskDao.updateStatusWithError(task.getId(), 4, e.getMessage());
            notifyError(task, e.getMessage());
        }
    }
    
    /**
     * 检查视频是否已下载
     */
    public boolean isDownloaded(String contentId) {
        // Reads the manager's download index, not the DAO, so the answer reflects the real cache
        // state even if the row differs.
        Download download = getDownload(contentId);
        return download != null && download.state == Download.STATE_COMPLETED;
    }
    
    /**
     * 检查视频是否正在下载
     */
    public boolean isDownloading(String contentId) {
        Download download = getDownload(contentId);
        // Queued and restarting downloads also count, so a download that is waiting for a free
        // slot still reads as in progress.
        return download != null && (download.state == Download.STATE_DOWNLOADING
                || download.state == Download.STATE_QUEUED
                || download.state == Download.STATE_RESTARTING);
    }
    
    /**
     * 获取下载信息
     */
    public Download getDownload(String contentId) {
        // An index read error returns null, which callers cannot tell apart from an unknown
        // contentId.
        try {
            return downloadManager.getDownloadIndex().getDownload(contentId);
        } catch (IOException e) {
            return null;
        }
    }
    
    /**
     * 获取所有下载任务
     */
    public List<DownloadTask> getAllDownloadTasks() {
        // Runs the query on the caller's thread, unlike the methods that change state.
        return downloadTaskDao.getAllTasks();
    }
    
    /**
     * 获取正在下载的任务
     */
    public List<DownloadTask> getDownloadingTasks() {
        return downloadTaskDao.getDownloadingTasks();
    }
    
    /**
     * 获取已完成的任务
     */
    public List<DownloadTask> getCompletedTasks() {
        return downloadTaskDao.getCompletedTasks();
    }
    
    private void notifyProgress(final DownloadTask task, final int progress, 
            final long downloadedBytes, final long totalBytes) {
        // The same task object is shared with the executor thread, so listeners may see fields
        // that changed after this post.
        mainHandler.post(() -> {
            for (DownloadListener listener : listeners) {
                listener.onDownloadProgress(task, progress, downloadedBytes, totalBytes);
            }
        });
    }
    
    private void notifyStateChanged(final DownloadTask task, final int newState) {
        mainHandler.post(() -> {
            for (DownloadListener listener : listeners) {
                listener.onDownloadStateChanged(task, newState);
            }
        });
    }
    
    private void notifyError(final DownloadTask task, final String errorMessage) {
        mainHandler.post(() -> {
            for (DownloadListener listener : listeners) {
                listener.onDownloadError(task, errorMessage);
            }
        });
    }
    
    public void release() {
        // The manager is released before the cache it writes into; the executors are shut down
        // last.
        downloadManager.release();
        downloadCache.release();
        downloadExecutor.shutdown();
        executor.shutdown();
    }
    
    /**
     * 下载管理器事件监听器
     */
    private class DownloadManagerListener implements DownloadManager.Listener {
        
        // Change events come only with a new state, so while downloads run their progress is
        // read again every second; one poll is pending at most.
        private final Runnable progressPoll = () -> {
            // Runs on the main thread. Each call to onDownloadChanged moves the work back to
            // executor, and that work schedules the next poll while any download is still
            // downloading.
            for (Download current : downloadManager.getCurrentDownloads()) {
                if (current.state == Download.STATE_DOWNLOADING) {
                    onDownloadChanged(downloadManager, current, null);
                }
            }
        };
        
        @Override
        public void onDownloadChanged(DownloadManager downloadManager, Download download,
                                      Exception finalException) {
            executor.execute(() -> {
                // Download request ids are task contentIds, so this finds the row. Downloads that
                // have no row are ignored.
                DownloadTask task = downloadTaskDao.getTaskByContentId(download.request.id);
                if (task == null) {
                    return;
                }
                
                long downloadedBytes = download.getBytesDownloaded();
                long totalBytes = download.contentLength;
                // getPercentDownloaded returns a float percentage, or -1 when the length is
                // unknown. The cast truncates, so 99.7 becomes 99.
                int progress = (int) download.getPercentDownloaded();
                
                // contentLength is -1 while it is unknown. The total is only saved once it is
                // positive and differs from the stored value, to avoid a write on every progress
                // event.
                if (totalBytes > 0 && task.getTotalBytes() != totalBytes) {
                    task.setTotalBytes(totalBytes);
                    downloadTaskDao.updateTotalBytes(task.getId(), totalBytes);
                }
                
                switch (download.state) {
                    case Download.STATE_COMPLETED:
                        task.setStatus(3);
                        task.setProgress(100);
                        task.setDownloadedBytes(downloadedBytes);
                        task.setCompleteTime(System.currentTimeMillis());
                        // When the length never became known, the downloaded byte count becomes
                        // the total; for example, contentLength -1 with 5,000,000 bytes downloaded
                        // stores a total of 5,000,000.
                        if (totalBytes > 0) {
                            task.setTotalBytes(totalBytes);
                            downloadTaskDao.updateTotalBytes(task.getId(), totalBytes);
                        } else if (downloadedBytes > 0) {
                            // 如果 contentLength 无效，使用 downloadedBytes 作为总大小
                            task.setTotalBytes(downloadedBytes);
                            downloadTaskDao.updateTotalBytes(task.getId(), downloadedBytes);
                        }
                        downloadTaskDao.markAsCompleted(task.getId(), System.currentTimeMillis());
                        // Completed and failed downloads leave activeDownloads. Stopped and queued
                        // downloads stay in it.
                        activeDownloads.remove(task.getContentId());
                        notifyStateChanged(task, 3);
                        break;
                        
                    case Download.STATE_DOWNLOADING:
                        task.setStatus(1);
                        task.setDownloadedBytes(downloadedBytes);
                        task.setProgress(progress);
                        downloadTaskDao.updateProgress(task.getId(),
                                1, progress, downloadedBytes);
                        notifyProgress(task, progress, downloadedBytes, totalBytes);
                        // Removing any pending poll before posting keeps at most one scheduled
                        // poll. Progress is then re-read about once a second while a download
                        // stays in STATE_DOWNLOADING, and polling stops once none is downloading.
                        mainHandler.removeCallbacks(progressPoll);
                        mainHandler.postDelayed(progressPoll, 1000);
                        break;
                        
                    case Download.STATE_FAILED:
                        task.setStatus(4);
                        // The manager can report a failure with no exception, so a default message
                        // is used in that case.
                        String errorMessage = finalException != null ? finalException.getMessage() : "下载失败";
                        task.setErrorMessage(errorMessage);
                        downloadTaskDao.updateStatusWithError(task.getId(),
                                4, errorMessage);
                        activeDownloads.remove(task.getContentId());
                        notifyError(task, errorMessage);
                        break;
                        
                    // Covers every non-zero stop reason, not only the one set by pauseDownload.
                    case Download.STATE_STOPPED:
                        task.setStatus(2);
                        downloadTaskDao.updateStatus(task.getId(), 2);
                        notifyStateChanged(task, 2);
                        break;
                        
                    // RESTARTING and REMOVING are not handled in this switch, so for those states
                    // only the total size above may change.
                    case Download.STATE_QUEUED:
                        task.setStatus(0);
                        downloadTaskDao.updateStatus(task.getId(), 0);
                        notifyStateChanged(task, 0);
                        break;
                }
            });
        }
        
        /**
         * Keeps the table in line with the manager when a download is removed by any route, not
         * only cancelDownload.
         */
        @Override
        public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
            executor.execute(() -> {
                DownloadTask task = downloadTaskDao.getTaskByContentId(download.request.id);
                if (task != null) {
                    downloadTaskDao.deleteById(task.getId());
                    activeDownloads.remove(task.getContentId());
                }
            });
        }
    }
}
