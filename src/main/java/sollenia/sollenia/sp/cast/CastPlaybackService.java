/*
 * Android service that owns one DLNA cast controller and keeps casting going while the app is in
 * the background. onCreate builds the controller and, on Android 8.0 and later, a low-importance
 * notification channel. Each start command moves the service to the foreground with an ongoing
 * notification and asks to be restarted if killed. Bound clients reach the service through the
 * binder and drive playback with methods that pass straight to the controller. onDestroy
 * disconnects and releases discovery.
 */
package sollenia.sollenia.sp.cast;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.List;

import sollenia.sollenia.sp.Activity.CastDeviceActivity;
import sollenia.sollenia.sp.R;

import org.fourthline.cling.model.meta.Device;

/**
 * 投屏播放服务
 * 在后台长期保持投屏播放状态
 */
public class CastPlaybackService extends Service {
    private static final String TAG = "CastPlaybackService";
    private static final String CHANNEL_ID = "CastPlaybackChannel";
    private static final int NOTIFICATION_ID = 1001;
    
    /**
     * Returned from onBind; clients in the same process call getService on it to reach this
     * instance directly.
     */
    private final IBinder binder = new CastPlaybackBinder();
    private DLNACastController castController;
    
    public class CastPlaybackBinder extends Binder {
        public CastPlaybackService getService() {
            return CastPlaybackService.this;
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "CastPlaybackService created");
        
        // onCreate runs before any client can bind, so the delegating methods below find the
        // controller already set.
        castController = new DLNACastController(this);
        
        // 创建通知渠道（Android O+）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, 
                "投屏播放服务", 
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("用于在后台继续投屏播放");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "CastPlaybackService started");
        
        // 启动前台服务
        Notification notification = createNotification();
        // Runs on every start command; reusing NOTIFICATION_ID replaces the shown notification
        // rather than adding another.
        startForeground(NOTIFICATION_ID, notification);
        
        return START_STICKY; // 服务被杀死后会自动重启
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "CastPlaybackService destroyed");
        
        if (castController != null) {
            // Clears the connection state and posts onConnectionChanged(false) to the listener,
            // then unbinds the UPnP service and empties the device list.
            castController.disconnect();
            castController.stopDiscovery();
        }
    }
    
    public boolean connectToDevice(Device<?, ?, ?> device) {
        return castController.connectToDevice(device);
    }
    
    public void playVideoWithPlaylist(String videoUrl, String title, List<String> playlist, int currentIndex) {
        castController.playVideoWithPlaylist(videoUrl, title, playlist, currentIndex);
    }
    
    public void pause() {
        castController.pause();
    }
    
    public void resume() {
        castController.resume();
    }
    
    public void disconnect() {
        castController.disconnect();
    }
    
    public boolean isConnected() {
        return castController.isConnected();
    }
    
    /**
     * 创建前台服务通知
     */
    private Notification createNotification() {
        Intent intent = new Intent(this, CastDeviceActivity.class);
        // Android 12 and later require a mutability flag on PendingIntents; FLAG_UPDATE_CURRENT
        // updates the existing request-code 0 entry with this intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this, 0, intent, 
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("投屏播放中...")
            .setContentText("正在向设备投屏播放视频")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build();
    }
    
    /**
     * 设置回调
     */
    public void setCallback(DLNACastController.CastControllerCallback callback) {
        castController.setCallback(callback);
    }
}
