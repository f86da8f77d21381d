/*
 * Fetches navigation and recommendation data through the API client and keeps both responses in a
 * process-wide singleton, so later screens can read them without another request. startPreload
 * stores a listener, clears the two loaded flags and sends both requests at once. Each reply marks
 * its side as loaded and calls checkAllLoaded, which tells the listener once both sides are done;
 * the reply may be a usable body, an error status or a transport failure. Readers then use the
 * getters or the has-checks, or the consume methods, which hand the data out only once.
 */
package sollenia.sollenia.sp.cache;

import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.model.NavResponse;
import sollenia.sollenia.sp.model.RecommendResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DataPreloader {
    /**
     * Created lazily by getInstance; every caller shares the cached responses and flags below.
     */
    private static DataPreloader instance;
    private NavResponse cachedNavData;
    private RecommendResponse cachedRecommendData;
    /**
     * Set while a request for that side is in flight; a second startPreload during that time sends
     * no new request for that side.
     */
    private boolean isNavLoading = false;
    private boolean isRecommendLoading = false;
    /**
     * These mean the request finished, not that it succeeded; a failed or empty reply also sets
     * them and leaves the cached field as it was.
     */
    private boolean isNavLoaded = false;
    private boolean isRecommendLoaded = false;
    private PreloadCallback callback;
    
    private DataPreloader() {}
    
    /**
     * Synchronized so two threads calling it first at the same moment still get a single instance.
     */
    public static synchronized DataPreloader getInstance() {
        if (instance == null) {
            instance = new DataPreloader();
        }
        return instance;
    }
    
    /**
     * Replaces any listener from an earlier preload that has not yet been told, so that earlier
     * listener is never notified.
     */
    public void startPreload(PreloadCallback callback) {
        this.callback = callback;
        isNavLoaded = false;
        isRecommendLoaded = false;
        
        loadNavData();
        loadRecommendData();
    }
    
    private void loadNavData() {
        if (isNavLoading) return;
        isNavLoading = true;
        
        ApiClient.getApiService().getNavigationData().enqueue(new Callback<NavResponse>() {
            @Override
            public void onResponse(Call<NavResponse> call, Response<NavResponse> response) {
                isNavLoading = false;
                if (response.isSuccessful() && response.body() != null) {
                    cachedNavData = response.body();
                    isNavLoaded = true;
                    checkAllLoaded();
                } else {
                    isNavLoaded = true;
                    checkAllLoaded();
                }
            }
            
            @Override
            public void onFailure(Call<NavResponse> call, Throwable t) {
                isNavLoading = false;
                isNavLoaded = true;
                checkAllLoaded();
            }
        });
    }
    
    private void loadRecommendData() {
        if (isRecommendLoading) return;
        isRecommendLoading = true;
        
        ApiClient.getApiService().getRecommendData().enqueue(new Callback<RecommendResponse>() {
            @Override
            public void onResponse(Call<RecommendResponse> call, Response<RecommendResponse> response) {
                isRecommendLoading = false;
                if (response.isSuccessful() && response.body() != null) {
                    cachedRecommendData = response.body();
                    isRecommendLoaded = true;
                    checkAllLoaded();
                } else {
                    isRecommendLoaded = true;
                    checkAllLoaded();
                }
            }
            
            @Override
            public void onFailure(Call<RecommendResponse> call, Throwable t) {
                isRecommendLoading = false;
                isRecommendLoaded = true;
                checkAllLoaded();
            }
        });
    }
    
    private void checkAllLoaded() {
        // Fires on whichever response arrives second. Without a callback nothing is reported, but
        // the results stay readable through the getters. The callback is dropped once told, so
        // this singleton does not keep its screen.
        if (isNavLoaded && isRecommendLoaded && callback != null) {
            PreloadCallback done = callback;
            callback = null;
            done.onPreloadComplete();
        }
    }
    
    public NavResponse getCachedNavData() {
        return cachedNavData;
    }
    
    public RecommendResponse getCachedRecommendData() {
        return cachedRecommendData;
    }
    
    public boolean hasNavData() {
        return cachedNavData != null;
    }
    
    public boolean hasRecommendData() {
        return cachedRecommendData != null;
    }
    
    /**
     * The loading flags are left alone, so a request still in flight fills the cache again when it
     * returns.
     */
    public void clearCache() {
        cachedNavData = null;
        cachedRecommendData = null;
        isNavLoaded = false;
        isRecommendLoaded = false;
    }
    
    /**
     * Hands the response out once: the first call returns it and clears the field, so a second
     * call returns null until another preload succeeds.
     */
    public NavResponse consumeNavData() {
        NavResponse data = cachedNavData;
        cachedNavData = null;
        return data;
    }
    
    public RecommendResponse consumeRecommendData() {
        RecommendResponse data = cachedRecommendData;
        cachedRecommendData = null;
        return data;
    }
    
    public interface PreloadCallback {
        void onPreloadComplete();
        void onPreloadFailed(String error);
    }
}
