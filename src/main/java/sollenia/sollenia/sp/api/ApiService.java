package sollenia.sollenia.sp.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import sollenia.sollenia.sp.model.AdConfigResponse;
import sollenia.sollenia.sp.model.NavResponse;
import sollenia.sollenia.sp.model.ParseVideoResponse;
import sollenia.sollenia.sp.model.RecommendResponse;
import sollenia.sollenia.sp.model.SearchResponse;
import sollenia.sollenia.sp.model.VideoDetailResponse;
import sollenia.sollenia.sp.model.VideoListResponse;

/**
 * The app's API at ApiClient.BASE_URL. An empty string parameter means "no value"; a null one is
 * left out of the query.
 */
public interface ApiService {

    @GET("api.php/gg/ad_config")
    Call<AdConfigResponse> getAdConfig();

    @GET("api.php/home/nav")
    Call<NavResponse> getNavigationData();

    @GET("api.php/home/recommend")
    Call<RecommendResponse> getRecommendData();

    /**
     * The private custom sections.
     */
    @GET("api.php/home/siren")
    Call<RecommendResponse> getSirenData();

    /**
     * One page (1-based) of a category.
     */
    @GET("api.php/vod/list")
    Call<VideoListResponse> getVideoList(@Query("typeId") int typeId, @Query("page") int page,
                                         @Query("orderBy") String orderBy);

    @GET("api.php/vod/filter")
    Call<VideoListResponse> getVideoListWithFilters(@Query("typeId") int typeId, @Query("page") int page,
                                                    @Query("class") String cls, @Query("area") String area,
                                                    @Query("year") String year, @Query("orderBy") String orderBy);

    /**
     * Discover: a category's newest videos.
     */
    @GET("api.php/vod/faxian")
    Call<VideoListResponse> getFaxianData(@Query("typeId") int typeId, @Query("page") int page);

    /**
     * Ranking: a category's videos by hits.
     */
    @GET("api.php/vod/paihang")
    Call<VideoListResponse> getPaihangData(@Query("typeId") int typeId, @Query("page") int page);

    @GET("api.php/vod/search")
    Call<SearchResponse> searchVideos(@Query("keyword") String keyword);

    @GET("api.php/vod/detail")
    Call<VideoDetailResponse> getVideoDetail(@Query("videoId") int videoId);

    /**
     * Guess-you-like: videos of the same category, those of the same year first.
     */
    @GET("api.php/vod/cainixihuan")
    Call<VideoListResponse> getCaiNiXiHuanData(@Query("typeId") int typeId, @Query("year") String year);

    /**
     * The playable address of an episode of the source with this code.
     */
    @GET("api.php/vod/parse")
    Call<ParseVideoResponse> parseVideo(@Query("code") String code, @Query("url") String url);
}
