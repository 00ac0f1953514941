/*
 * Declares the authenticated content endpoints for reading stats, highlights, folders, saved URLs,
 * notes, bulk fetches, statistics and Kindle delivery. Each method takes the Authorization header
 * value first, in the form SessionManager.getAuthorizationHeader builds. Every call is a POST, and
 * every one except addUrl carries its data as query parameters. Replies decode into ApiResponse,
 * into FolderResponse for folder operations, or into a raw ResponseBody that the caller parses
 * itself.
 */
package api;

import com.squareup.okhttp.ResponseBody;

import java.util.List;
import java.util.Map;

import retrofit.Call;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Query;
import retrofit.http.QueryMap;

public interface ContentApi {
    @POST("oauth/add_read_stats")
    @Headers({"Accept: application/json"})
    Call<ApiResponse> addReadStats(@Header("Authorization") String authorization, @Query("urlid") String urlid, @Query("url") String url, @Query("rt") String readtime);

    @POST("oauth/add_highlight")
    @Headers({"Accept: application/json"})
    Call<ApiResponse> addHighlight(@Header("Authorization") String authorization, @Query("urlid") String urlid, @Query("highlight") String highlight);

    /**
     * Retrofit repeats urlid once for each array element and turns each map entry into its own
     * query parameter named by the entry's key. Callers therefore choose the highlight parameter
     * names through the map.
     */
    @POST("oauth/remove_highlight")
    @Headers({"Accept: application/json"})
    Call<ApiResponse> removeHighlight(@Header("Authorization") String authorization, @Query("urlid") String[] urlIds, @QueryMap Map<String, String> highlightTextMap);

    @POST("oauth/add_folder")
    @Headers({"Accept: application/json"})
    Call<FolderResponse> addFolder(@Header("Authorization") String authorization, @Query("foldername") String foldername);

    /**
     * This is the only form-encoded call, so url, title and source travel in the request body
     * instead of the query string.
     */
    @POST("oauth/add")
    @FormUrlEncoded
    @Headers({"Accept: application/json"})
    Call<ApiResponse> addUrl(@Header("Authorization") String authorization, @Field("url") String url, @Field("title") String title, @Field("source") String source);

    /**
     * Each list element becomes a separate urlid parameter. For example, the list [a, b] sends
     * urlid=a&urlid=b.
     */
    @POST("oauth/delete")
    @Headers({"Accept: application/json"})
    Call<ApiResponse> deleteUrls(@Header("Authorization") String authorization, @Query("urlid") List<String> urlIds);

    @POST("oauth/move")
    @Headers({"Accept: application/json"})
    Call<ApiResponse> moveUrls(@Header("Authorization") String authorization, @Query("folderid") String folderid, @Query("urlid") List<String> urlIds);

    @POST("oauth/remove_folder")
    @Headers({"Accept: application/json"})
    Call<FolderResponse> removeFolder(@Header("Authorization") String authorization, @Query("folderid") String folderid);

    @POST("oauth/rename_folder")
    @Headers({"Accept: application/json"})
    Call<FolderResponse> renameFolder(@Header("Authorization") String authorization, @Query("folderid") String folderid, @Query("foldername") String foldername);

    @POST("oauth/note")
    @Headers({"Accept: application/json"})
    Call<ApiResponse> saveNote(@Header("Authorization") String authorization, @Query("urlid") String[] urlIds, @Query("note") String note);

    /**
     * Returns the undecoded body, so the caller reads and parses the JSON itself.
     */
    @POST("oauth/all")
    @Headers({"Accept: application/json"})
    Call<ResponseBody> getAll(@Header("Authorization") String authorization);

    @POST("oauth/stats")
    @Headers({"Accept: application/json"})
    Call<ResponseBody> getStats(@Header("Authorization") String authorization);

    /**
     * Unlike the other methods, this request declares no Accept header.
     */
    @POST("oauth/stats/word_cloud")
    Call<ResponseBody> getWordCloud(@Header("Authorization") String authorization);

    @POST("oauth/kindle/email/add")
    @Headers({"Accept: application/json"})
    Call<ApiResponse> addKindleEmail(@Header("Authorization") String authorization, @Query("email") String email);

    @POST("oauth/kindle/email/get")
    @Headers({"Accept: application/json"})
    Call<ApiResponse> getKindleEmail(@Header("Authorization") String authorization);

    /**
     * Both urls and email expand to one repeated parameter per list element, so one call can send
     * several URLs to several addresses.
     */
    @POST("oauth/kindle/send")
    @Headers({"Accept: application/json"})
    Call<ApiResponse> sendToKindle(@Header("Authorization") String authorization, @Query("urls") List<String> urls, @Query("email") List<String> emails, @Query("title") String title, @Query("time") String time, @Query("lang") String lang);
}
