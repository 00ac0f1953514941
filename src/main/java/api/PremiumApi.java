/*
 * Declares the premium endpoints: one asks whether the signed-in account is premium, and the other
 * sends a purchase token, subscription id and package name for server-side verification.
 * ApiClientFactory builds this interface with a TokenAuthenticator, so an authentication challenge
 * on these calls triggers a token refresh and a retry.
 */
package api;

import account.PremiumStatus;
import premium.PurchaseResponse;
import retrofit.Call;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Query;

public interface PremiumApi {
    @POST("oauth/is_premium")
    @Headers({"Accept: application/json"})
    Call<PremiumStatus> isPremium(@Header("Authorization") String authorization);

    @POST("oauth/verifyAndroidPurchase")
    @Headers({"Accept: application/json"})
    Call<PurchaseResponse> verifyPurchase(@Header("Authorization") String authorization, @Query("purchaseToken") String purchaseToken, @Query("subscriptionId") String subscriptionId, @Query("packageName") String packageName);
}
