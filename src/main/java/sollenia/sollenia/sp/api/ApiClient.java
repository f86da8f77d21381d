package sollenia.sollenia.sp.api;

import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit clients for the API server (at BASE_URL) and the config server (at the manifest
 * meta-data CONFIG_SERVER_URL). Callbacks run on the main thread.
 */
public class ApiClient {

    /**
     * The API server's address, without a trailing slash: callers append "/path". Replaced by
     * updateBaseUrl with the address the config server hands out.
     */
    public static String BASE_URL = "http://api.example:8090";

    private static final String CONFIG_SERVER_KEY = "CONFIG_SERVER_URL";

    private static final OkHttpClient httpClient = new OkHttpClient();
    private static ApiService apiService;
    private static String apiServiceBaseUrl;

    public static void updateBaseUrl(String baseUrl) {
        while (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        BASE_URL = baseUrl;
    }

    /**
     * Rebuilt whenever BASE_URL has changed since the last call.
     */
    public static synchronized ApiService getApiService() {
        if (apiService == null || !BASE_URL.equals(apiServiceBaseUrl)) {
            apiService = buildRetrofit(BASE_URL).create(ApiService.class);
            apiServiceBaseUrl = BASE_URL;
        }
        return apiService;
    }

    public static ConfigApiService getConfigApiService() {
        return buildRetrofit(readConfigServerUrl()).create(ConfigApiService.class);
    }

    private static Retrofit buildRetrofit(String baseUrl) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(mainHandler::post)
                .build();
    }

    /**
     * The config server's address is the app's manifest meta-data CONFIG_SERVER_URL.
     */
    private static String readConfigServerUrl() {
        String url = App.getMetaData(CONFIG_SERVER_KEY);
        if (url == null) {
            throw new IllegalStateException("config server address unavailable");
        }
        return url;
    }
}
