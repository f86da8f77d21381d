/*
 * Runs ExoPlayer's download service in the foreground, taking its DownloadManager from the
 * VideoDownloadManager singleton and a PlatformScheduler job to restart downloads when their
 * requirements are met. onCreate lets the base class set up first, then creates the notification
 * channel on Android O and later. Each foreground notification summarises the downloads in
 * progress as a count and an average percentage, and tapping it opens DownloadManageActivity.
 */
package sollenia.sollenia.sp.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.scheduler.PlatformScheduler;
import com.google.android.exoplayer2.scheduler.Scheduler;

import java.util.List;

import sollenia.sollenia.sp.Activity.DownloadManageActivity;
import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.download.VideoDownloadManager;

/**
 * 下载服务
 * 管理视频下载任务的前台服务
 */
public class DownloadService extends com.google.android.exoplayer2.offline.DownloadService {

    /**
     * The base class posts its foreground notification under this id.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 1001;
    /**
     * The constructor, the notification builder and createNotificationChannel all use this id, so
     * all three must stay the same.
     */
    private static final String CHANNEL_ID = "download_channel";
    /**
     * Job id that PlatformScheduler hands to the platform JobScheduler, where it must not clash
     * with another job id in the app.
     */
    private static final int JOB_ID = 1;

    public DownloadService() {
        // Arguments in order: notification id, the base class's default refresh interval, channel
        // id, channel name resource, and 0 for no channel description resource.
        super(
                FOREGROUND_NOTIFICATION_ID,
                DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
                CHANNEL_ID,
                R.string.download_notification_channel_name,
                0
        );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after super.onCreate and creates a channel with the same CHANNEL_ID, setting its
        // description and turning off the badge.
        createNotificationChannel();
    }

    @Override
    protected DownloadManager getDownloadManager() {
        // Resolved through the singleton on every call, so the service and the rest of the app
        // share one DownloadManager.
        return VideoDownloadManager.getInstance(this).getDownloadManager();
    }

    @Override
    protected Notification getForegroundNotification(List<Download> downloads, int notMetRequirements) {
        // Only downloads in STATE_DOWNLOADING are counted; queued, stopped or finished ones affect
        // neither the count nor the average.
        int downloadingCount = 0;
        int totalProgress = 0;

        for (Download download : downloads) {
            if (download.state == Download.STATE_DOWNLOADING) {
                downloadingCount++;
                // Each percentage is truncated before summing. For example, 30.9% and 71.4% add as
                // 30 + 71 = 101, which averages to 50. An unknown percentage (-1) counts as 0.
                totalProgress += Math.max(0, (int) download.getPercentDownloaded());
            }
        }

        // Falls back to 0 when nothing is downloading, which avoids dividing by zero; three
        // downloads totalling 150 give 50.
        int averageProgress = downloadingCount > 0 ? totalProgress / downloadingCount : 0;

        // 创建意图
        Intent intent = new Intent(this, DownloadManageActivity.class);
        // A fixed request code of 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
        // refreshes, and FLAG_IMMUTABLE is required when targeting Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // 构建通知
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("视频下载中")
                .setContentText(downloadingCount + "个任务下载中 " + averageProgress + "%")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setProgress(100, averageProgress, false)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    @Override
    protected Scheduler getScheduler() {
        // A new scheduler object is built on each call, but every one uses the same JOB_ID.
        return new PlatformScheduler(this, JOB_ID);
    }

    /**
     * 创建通知渠道
     */
    private void createNotificationChannel() {
        // Notification channels only exist from API 26, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "视频下载",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("视频下载进度通知");
            channel.setShowBadge(false);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
}
