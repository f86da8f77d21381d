package sollenia.sollenia.sp.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import sollenia.sollenia.sp.model.BaseUrlResponse;

/**
 * The config server, asked at launch for the API server's address.
 */
public interface ConfigApiService {

    @GET("api.php/config/white_server")
    Call<BaseUrlResponse> getWhiteServer(@Query("channel") String channel);
}
