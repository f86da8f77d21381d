/*
 * Finds DLNA renderers on the local network with the Cling UPnP library and sends them AVTransport
 * commands to play, pause, resume and stop a video. startDiscovery binds Cling's Android service.
 * Once it connects, a registry listener keeps a list of devices that offer AVTransport or
 * RenderingControl, and a search fills that list. connectToDevice picks one device and its
 * AVTransport service. playVideo then sets the media URI and, once the renderer accepts it, sends
 * Play. Cling reports results on its own threads, and every listener notification is posted to the
 * main thread through mainHandler.
 */
package sollenia.sollenia.sp.cast;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.support.avtransport.callback.Pause;
import org.fourthline.cling.support.avtransport.callback.Play;
import org.fourthline.cling.support.avtransport.callback.SetAVTransportURI;
import org.fourthline.cling.support.avtransport.callback.Stop;
import org.fourthline.cling.support.model.ProtocolInfo;
import org.fourthline.cling.support.model.Res;

public class DLNACastController {
    private static final String TAG = "DLNACastController";
    private Context context;
    /**
     * Set when Cling's service binds and cleared on service disconnect or unbind; every command
     * needs it, which isConnected checks.
     */
    private AndroidUpnpService upnpService;
    private Registry registry;
    /**
     * Added to and removed from only inside tasks posted to mainHandler; stopDiscovery clears it
     * directly.
     */
    private List<Device<?, ?, ?>> dlnaDevices;
    private Device<?, ?, ?> selectedDevice;
    private Service<?, ?> avTransportService;
    private Service<?, ?> renderingControlService;
    private boolean isConnected = false;
    /**
     * True after a play or resume succeeds and false after Pause or Stop succeeds; it is written
     * on Cling's thread.
     */
    private boolean isPlaying = false;
    /**
     * Tells stopDiscovery whether there is a binding to release.
     */
    private boolean isBound = false;
    /**
     * Bound to the main looper, so listener calls land on the UI thread whichever thread raised
     * them.
     */
    private Handler mainHandler;
    private CastControllerCallback callback;
    
    // 剧集播放相关
    private List<String> videoPlaylist;
    /**
     * Position in videoPlaylist passed to the last playVideoWithPlaylist call.
     */
    private int currentEpisodeIndex;
    
    public interface CastControllerCallback {
        void onDeviceDiscovered(Device<?, ?, ?> device);
        void onDeviceLost(Device<?, ?, ?> device);
        void onConnectionChanged(boolean connected);
        void onPlayStateChanged(boolean playing);
        void onError(String error);
    }
    
    public DLNACastController(Context context) {
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.dlnaDevices = new ArrayList<>();
    }
    
    public void setCallback(CastControllerCallback callback) {
        this.callback = callback;
    }
    
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder from Cling's AndroidUpnpServiceImpl implements AndroidUpnpService, which
            // makes this cast hold for that service.
            upnpService = (AndroidUpnpService) service;
            // The listener below is attached before the search is sent, so devices answering the
            // search reach deviceAdded.
            registry = upnpService.getRegistry();
            Log.i(TAG, "UPnP Service connected");
            
            // 添加设备监听器
            registry.addListener(new DefaultRegistryListener() {
                @Override
                public void deviceAdded(Registry registry, Device device) {
                    // Registry events arrive on Cling's threads, so both handlers post to the main
                    // thread before touching the list or the listener.
                    mainHandler.post(() -> {
                        // 检查设备是否支持AVTransport或RenderingControl服务
                        Service avTransport = device.findService(new UDAServiceType("AVTransport"));
                        Service renderingControl = device.findService(new UDAServiceType("RenderingControl"));
                        
                        // A device with only RenderingControl is listed too, but connectToDevice
                        // rejects it for lacking AVTransport.
                        if (avTransport != null || renderingControl != null) {
                            dlnaDevices.add(device);
                            if (callback != null) {
                                callback.onDeviceDiscovered(device);
                            }
                        }
                    });
                }
                
                @Override
                public void deviceRemoved(Registry registry, Device device) {
                    mainHandler.post(() -> {
                        // Removing a device that was never listed changes nothing, yet
                        // onDeviceLost is still reported for it.
                        dlnaDevices.remove(device);
                        if (callback != null) {
                            callback.onDeviceLost(device);
                        }
                    });
                }
            });
            
            // 开始搜索设备
            upnpService.getControlPoint().search();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.i(TAG, "UPnP Service disconnected");
            // Only the service reference is dropped; registry and isBound keep their values, and
            // isConnected turns false until the service binds again.
            upnpService = null;
        }
    };
    
    public void startDiscovery() {
        try {
            Intent intent = new Intent(context, AndroidUpnpServiceImpl.class);
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            // Set once bindService returns without throwing; the connection itself completes later
            // in onServiceConnected.
            isBound = true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to bind UPnP service", e);
            if (callback != null) {
                callback.onError("绑定UPnP服务失败: " + e.getMessage());
            }
        }
    }
    
    public void stopDiscovery() {
        try {
            // Unbinds whenever a bind was made, also one still pending or already disconnected.
            // The next search starts with an empty device list. Exceptions from unbinding are
            // logged, not rethrown.
            if (isBound) {
                context.unbindService(serviceConnection);
                isBound = false;
                upnpService = null;
                dlnaDevices.clear();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error unbinding service", e);
        }
    }
    
    public List<Device<?, ?, ?>> getAvailableDevices() {
        // Returns a snapshot, so callers can iterate or change it without affecting the live list.
        return new ArrayList<>(dlnaDevices);
    }
    
    public boolean connectToDevice(Device<?, ?, ?> device) {
        if (device == null) {
            return false;
        }
        
        // The device and both service fields are overwritten before the check, so a rejected
        // device still replaces the earlier selection.
        this.selectedDevice = device;
        
        // 获取AVTransport服务用于视频播放
        this.avTransportService = device.findService(new UDAServiceType("AVTransport"));
        this.renderingControlService = device.findService(new UDAServiceType("RenderingControl"));
        
        // Only AVTransport is required; renderingControlService may stay null for a connected
        // device.
        if (avTransportService != null) {
            isConnected = true;
            if (callback != null) {
                mainHandler.post(() -> callback.onConnectionChanged(true));
            }
            return true;
        } else {
            if (callback != null) {
                mainHandler.post(() -> callback.onError("设备不支持AVTransport服务"));
            }
            return false;
        }
    }
    
    public void disconnect() {
        // Only local state is cleared; no UPnP action is sent to the renderer.
        isConnected = false;
        selectedDevice = null;
        avTransportService = null;
        renderingControlService = null;
        if (callback != null) {
            mainHandler.post(() -> callback.onConnectionChanged(false));
        }
    }
    
    public boolean isConnected() {
        // All four must hold; the flag alone keeps its earlier value after a failed
        // connectToDevice() call, and commands need the bound UPnP service.
        return isConnected && selectedDevice != null && avTransportService != null && upnpService != null;
    }
    
    /**
     * Starts a two-step chain: SetAVTransportURI is queued here and its success handler sends Play
     * through playOnDevice. A failure at either step reaches the listener as onError.
     */
    public void playVideo(String videoUrl, String title) {
        if (!isConnected()) {
            Log.e(TAG, "Not connected to device");
            if (callback != null) {
                mainHandler.post(() -> callback.onError("未连接到投屏设备"));
            }
            return;
        }
        
        if (avTransportService == null) {
            Log.e(TAG, "AVTransport service is null");
            return;
        }
        
        // Inside the try, a DIDL-Lite item is built with the title and URL escaped because both go
        // into XML text. A null title becomes the text null inside dc:title, since escapeXml
        // returns null and concatenation prints it.
        try {
            // 创建资源
            Res resource = new Res(
                new ProtocolInfo("http-get:*:video/*:*"),
                0L,
                videoUrl
            );
            
            // 创建媒体元数据
            String metaData = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
                    "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
                    "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" +
                    "<item id=\"0\" parentID=\"-1\" restricted=\"true\">" +
                    "<dc:title>" + escapeXml(title) + "</dc:title>" +
                    "<dc:creator>Video Player App</dc:creator>" +
                    "<upnp:class>object.item.videoItem</upnp:class>" +
                    "<res protocolInfo=\"http-get:*:video/mp4:*\" size=\"0\">" + escapeXml(videoUrl) + "</res>" +
                    "</item>" +
                    "</DIDL-Lite>";
            
            // 设置播放URI
            SetAVTransportURI setAvTransportURI = new SetAVTransportURI(avTransportService, videoUrl, metaData) {
                @Override
                public void success(ActionInvocation invocation) {
                    // Called on Cling's thread once the renderer accepts the URI.
                    Log.d(TAG, "SetAVTransportURI success");
                    playOnDevice();
                }
                
                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    Log.e(TAG, "SetAVTransportURI failed: " + defaultMsg);
                    if (callback != null) {
                        mainHandler.post(() -> callback.onError("设置播放地址失败: " + defaultMsg));
                    }
                }
            };
            
            // Queued asynchronously; the outcome arrives in success or failure above, not as a
            // return value.
            upnpService.getControlPoint().execute(setAvTransportURI);
            
        } catch (Exception e) {
            // Catches errors thrown while building or queuing the action; renderer rejections come
            // through failure instead.
            Log.e(TAG, "Error setting video URI", e);
            if (callback != null) {
                mainHandler.post(() -> callback.onError("播放视频时出错: " + e.getMessage()));
            }
        }
    }
    
    private void playOnDevice() {
        // Rechecked because disconnect() may run while SetAVTransportURI is pending; in that case
        // no Play is sent. Runs on Cling's thread, so the fields are read once into locals.
        Service<?, ?> service = avTransportService;
        AndroidUpnpService upnp = upnpService;
        if (!isConnected() || service == null || upnp == null) {
            return;
        }
        
        Play play = new Play(service) {
            @Override
            public void success(ActionInvocation invocation) {
                // A playing state is reported only after the renderer confirms Play.
                Log.d(TAG, "Play command success");
                isPlaying = true;
                if (callback != null) {
                    mainHandler.post(() -> callback.onPlayStateChanged(true));
                }
            }
            
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                Log.e(TAG, "Play command failed: " + defaultMsg);
                if (callback != null) {
                    mainHandler.post(() -> callback.onError("播放命令失败: " + defaultMsg));
                }
            }
        };
        
        upnp.getControlPoint().execute(play);
    }
    
    public void pause() {
        // Does nothing when not connected; unlike playVideo, no error is reported.
        if (!isConnected() || avTransportService == null) {
            return;
        }
        
        Pause pause = new Pause(avTransportService) {
            @Override
            public void success(ActionInvocation invocation) {
                Log.d(TAG, "Pause command success");
                isPlaying = false;
                if (callback != null) {
                    mainHandler.post(() -> callback.onPlayStateChanged(false));
                }
            }
            
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                Log.e(TAG, "Pause command failed: " + defaultMsg);
                if (callback != null) {
                    mainHandler.post(() -> callback.onError("暂停命令失败: " + defaultMsg));
                }
            }
        };
        
        // Success sets isPlaying false from the renderer's reply alone; the transport state is not
        // queried.
        upnpService.getControlPoint().execute(pause);
    }
    
    public void resume() {
        // Silently ignored when not connected, like pause and stop.
        if (!isConnected() || avTransportService == null) {
            return;
        }
        
        // 使用Play命令恢复播放
        Play play = new Play(avTransportService) {
            @Override
            public void success(ActionInvocation invocation) {
                Log.d(TAG, "Resume command success");
                isPlaying = true;
                if (callback != null) {
                    mainHandler.post(() -> callback.onPlayStateChanged(true));
                }
            }
            
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                Log.e(TAG, "Resume command failed: " + defaultMsg);
                if (callback != null) {
                    mainHandler.post(() -> callback.onError("恢复播放命令失败: " + defaultMsg));
                }
            }
        };
        
        upnpService.getControlPoint().execute(play);
    }
    
    /**
     * Sends Stop to the renderer but keeps the connection, so playVideo can be called again
     * without reconnecting.
     */
    public void stop() {
        if (!isConnected() || avTransportService == null) {
            return;
        }
        
        Stop stop = new Stop(avTransportService) {
            @Override
            public void success(ActionInvocation invocation) {
                Log.d(TAG, "Stop command success");
                isPlaying = false;
                if (callback != null) {
                    mainHandler.post(() -> callback.onPlayStateChanged(false));
                }
            }
            
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                Log.e(TAG, "Stop command failed: " + defaultMsg);
                if (callback != null) {
                    mainHandler.post(() -> callback.onError("停止命令失败: " + defaultMsg));
                }
            }
        };
        
        upnpService.getControlPoint().execute(stop);
    }
    
    /**
     * Formats a second count as hours, minutes and seconds, each padded to two digits; 3725 gives
     * 3725/3600 = 1, 125/60 = 2 and 5, so 01:02:05. Hours are not capped at 23.
     */
    private String formatTime(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        return String.format("%02d:%02d:%02d", hours, minutes, secs);
    }
    
    private String escapeXml(String str) {
        // Null passes through unchanged, so callers that concatenate the result get the text null.
        if (str == null) return null;
        // The ampersand is replaced first so entities added by later replacements are not escaped
        // again. Example: Tom & Jerry <1> becomes Tom &amp; Jerry &lt;1&gt;.
        return str.replace("&", "&amp;")
                 .replace("<", "&lt;")
                 .replace(">", "&gt;")
                 .replace("\"", "&quot;")
                 .replace("'", "&apos;");
    }
    
    /**
     * 播放视频列表
     */
    public void playVideoWithPlaylist(String videoUrl, String title, List<String> playlist, int currentIndex) {
        // Copies the list so later changes to the caller's list do not alter it, and null becomes
        // an empty list. The index is stored as given, with no range check.
        this.videoPlaylist = playlist != null ? new ArrayList<>(playlist) : new ArrayList<>();
        this.currentEpisodeIndex = currentIndex;
        
        // 开始播放当前视频
        playVideo(videoUrl, title);
    }
    
}
