/*
 * Configures Glide for the whole app at startup. applyOptions sizes the memory and disk caches,
 * sets the default decode format and fixes the sizes of the loading thread pools.
 * registerComponents makes Glide's URL loads go through an OkHttp client with short timeouts, a
 * small connection pool and an interceptor that logs timing, status and failure type for each
 * image request. Both methods log the values they apply under fixed tags.
 */
package sollenia.sollenia.sp;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.load.engine.executor.GlideExecutor;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@GlideModule
public class MyAppGlideModule extends AppGlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        Log.d("GlideConfig", "=== Glide低并发配置开始 ===");

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            activityManager.getMemoryClass();
        }

        // The calculator sizes the cache as five screens' worth of bitmaps and the pool as three,
        // based on the device's display.
        MemorySizeCalculator calculator = new MemorySizeCalculator.Builder(context)
                .setMemoryCacheScreens(5f)
                .setBitmapPoolScreens(3f)
                .build();

        // The memory cache is capped at 200 MB. For example, if the calculator returns 320 MB, 200
        // MB is used; if it returns 90 MB, that value is kept.
        int cacheSize = Math.min(calculator.getMemoryCacheSize(), 200 * 1024 * 1024);
        builder.setMemoryCache(new LruResourceCache(cacheSize));
        Log.d("GlideConfig", "内存缓存: " + cacheSize / 1024 / 1024 + "MB");

        // 1200 * 1024 * 1024 = 1,258,291,200 bytes, which still fits in an int. The cache lives
        // under the app's cache directory.
        int diskCacheSize = 1200 * 1024 * 1024;
        builder.setDiskCache(new DiskLruCacheFactory(context.getCacheDir().getAbsolutePath(), diskCacheSize));
        Log.d("GlideConfig", "磁盘缓存: " + diskCacheSize / 1024 / 1024 + "MB");

        // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, which halves bitmap
        // memory but drops the alpha channel.
        builder.setDefaultRequestOptions(new RequestOptions().format(DecodeFormat.PREFER_RGB_565));

        Log.d("GlideConfig", "解码格式: RGB_565 (极速模式)");

        // 线程池: 加载6线程, 磁盘3线程
        builder.setSourceExecutor(
                GlideExecutor.newSourceExecutor(
                        6,
                        "glide-load",
                        GlideExecutor.UncaughtThrowableStrategy.DEFAULT
                )
        );

        // Disk-cache reads and writes get their own pool of three threads, kept apart from the six
        // network and decode threads.
        builder.setDiskCacheExecutor(
                GlideExecutor.newDiskCacheExecutor(
                        3,
                        "glide-disk",
                        GlideExecutor.UncaughtThrowableStrategy.DEFAULT
                )
        );

        Log.d("GlideConfig", "线程池: source=6, disk=3");

        builder.setDefaultTransitionOptions(ImageView.class, null);

        Log.d("GlideConfig", "=== Glide低并发配置完成 ===");
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // Connect, read and write timeouts are each 5 s. The pool keeps up to 6 idle connections
        // for 2 minutes, which matches the six source threads. cache(null) means no OkHttp
        // response cache; Glide's own disk cache is configured above.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(6, 2, TimeUnit.MINUTES))
                .retryOnConnectionFailure(true)
                .followRedirects(true)
                .followSslRedirects(true)
                .cache(null)
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    String url = request.url().toString();
                    // URLs longer than 60 characters are cut to their first 60 plus "...". For
                    // example, a 100-character URL is logged as 63 characters.
                    String shortUrl = url.length() > 60 ? url.substring(0, 60) + "..." : url;

                    long startTime = System.currentTimeMillis();
                    long threadId = Thread.currentThread().getId();

                    Log.d("GlideNet", "▶ [线程" + threadId + "] 开始请求: " + shortUrl);

                    try {
                        // The response is returned whatever its status code. Non-200 codes are
                        // only logged as warnings, and Glide decides how to treat them.
                        Response response = chain.proceed(request);
                        long duration = System.currentTimeMillis() - startTime;
                        int code = response.code();
                        boolean fromCache = response.cacheResponse() != null;

                        String status = fromCache ? "缓存" : "网络";

                        if (code == 200) {
                            Log.d("GlideNet", "✓ [线程" + threadId + "] 成功 (" + duration + "ms) " + status);
                        } else {
                            Log.w("GlideNet", "⚠ [线程" + threadId + "] 状态码=" + code + " (" + duration + "ms)");
                        }

                        // Any request taking more than 2000 ms gets an extra warning, in addition
                        // to the success or status line above.
                        if (duration > 2000) {
                            Log.w("GlideNet", "⚠ 极慢请求! " + duration + "ms - 可能是网络或服务器问题");
                        }

                        return response;

                    } catch (SocketTimeoutException e) {
                        long duration = System.currentTimeMillis() - startTime;
                        Log.e("GlideNet", "✗ [线程" + threadId + "] 超时 (" + duration + "ms): " + e.getMessage());
                        throw e;
                    } catch (UnknownHostException e) {
                        Log.e("GlideNet", "✗ [线程" + threadId + "] DNS解析失败: " + e.getMessage());
                        throw e;
                    } catch (ConnectException e) {
                        Log.e("GlideNet", "✗ [线程" + threadId + "] 连接失败: " + e.getMessage());
                        throw e;
                    } catch (Exception e) {
                        long duration = System.currentTimeMillis() - startTime;
                        Log.e("GlideNet", "✗ [线程" + threadId + "] 失败 (" + duration + "ms): " + e.getClass().getSimpleName() + " - " + e.getMessage());
                        throw e;
                    }
                })
                .build();

        // replace swaps out Glide's default GlideUrl-to-InputStream loader, so every URL image
        // load uses this client and interceptor.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(client));

        Log.d("GlideConfig", "网络配置: 并发=6, 超时=2s/4s");
    }
}
