/*
 * Declares the OAuth endpoints for sign-up, password login and token refresh, each posting its
 * parameters as a query string and decoding an AuthResponse. Login and refresh share the
 * oauth/token path and differ only in grant type and credential parameters. TokenAuthenticator
 * calls refreshToken with SessionManager.basicAuthHeader as the Authorization value.
 */
package api;

import account.AuthResponse;
import retrofit.Call;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Query;

public interface AuthApi {
    /**
     * Sign-up sends its header value under the name RahaSiyam instead of Authorization.
     */
    @POST("oauth/signup")
    @Headers({"Accept: application/json"})
    Call<AuthResponse> signUp(@Header("RahaSiyam") String authorization, @Query("client_id") String clientId, @Query("scope") String scope, @Query("grant_type") String grantType, @Query("username") String username, @Query("password") String password, @Query("firstname") String firstname, @Query("lastname") String lastname);

    @POST("oauth/token")
    @Headers({"Accept: application/json"})
    Call<AuthResponse> login(@Header("Authorization") String authorization, @Query("client_id") String clientId, @Query("scope") String scope, @Query("grant_type") String grantType, @Query("username") String username, @Query("password") String password);

    @POST("oauth/token")
    @Headers({"Accept: application/json"})
    Call<AuthResponse> refreshToken(@Header("Authorization") String authorization, @Query("client_id") String clientId, @Query("scope") String scope, @Query("grant_type") String grantType, @Query("refresh_token") String refreshToken);
}
