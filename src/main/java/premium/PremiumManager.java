/*
 * Keeps a locally stored premium flag in step with Google Play subscriptions and a server check,
 * and shows a dialog prompting the user to upgrade. Static helpers read and write the flag in the
 * private "authe" preferences; revoking also turns off full_search in the default preferences.
 * refreshPremiumStatus connects a billing client, queries subscription purchases and then asks the
 * server. A locally premium user with no purchases loses premium only if the server says so. A
 * non-premium user with purchases gains it through the server reply or a purchase verification.
 * All of this runs in asynchronous callbacks, and failed calls or empty replies leave the flag as
 * it is.
 */
package premium;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingResult;
import com.cyratix.R;
import com.cyratix.premium.PremiumActivity;

import java.util.List;

import libs.mjn.prettydialog.PrettyDialog;

import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.BillingClientStateListener;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

import api.ApiClientFactory;
import api.PremiumApi;
import api.SessionManager;
import androidx.core.content.ContextCompat;
import app.storage.FontCache;
import account.PremiumStatus;
import libs.mjn.prettydialog.PrettyDialogCallback;

public class PremiumManager implements PurchasesUpdatedListener {
    String logTag = "PREMIUM-ONLOAD";
    /**
     * Assigned in refreshPremiumStatus before startConnection; the setup callback reads this field
     * to run the purchase query, so it must be set first.
     */
    private com.android.billingclient.api.BillingClient billingClient;
    public static final Integer KINDLE_LIMIT = 1;
    public static final Integer PLAYLIST_LIMIT = 3;

    /**
     * Returns false until grantPremium has stored true, since false is the default for a missing
     * key.
     */
    public static boolean isPremium(Context context) {
        SharedPreferences sp =
                context.getSharedPreferences("authe", android.content.Context.MODE_PRIVATE);
        return sp.getBoolean("ispremium", false);
    }

    /**
     * Both writes use apply(), so they land in memory at once and reach disk asynchronously;
     * full_search is turned off so that feature goes with the premium flag.
     */
    public static void revokePremium(Context context) {
        SharedPreferences sp =
                context.getSharedPreferences("authe", android.content.Context.MODE_PRIVATE);
        sp.edit().putBoolean("ispremium", false).apply();
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean("full_search", false).apply();
    }

    /**
     * Sets only the flag; full_search, which revokePremium turned off, is not restored here.
     */
    public static void grantPremium(Context context) {
        SharedPreferences sp =
                context.getSharedPreferences("authe", android.content.Context.MODE_PRIVATE);
        sp.edit().putBoolean("ispremium", true).apply();
    }

    /**
     * Returns at once; the billing setup, purchase query and server calls all finish later in
     * callbacks, and each one reads or writes the flag through the static helpers using the given
     * activity.
     */
    public void refreshPremiumStatus(final Activity activity) {

        com.android.billingclient.api.BillingClient.Builder billingBuilder = com.android.billingclient.api.BillingClient.newBuilder(activity);
        // Pending purchases are enabled before build(), which the billing library expects of every
        // client.
        billingBuilder.enablePendingPurchases();
        billingClient = billingBuilder.setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult response) {

                // Purchases are queried only when the setup result code is 0; otherwise nothing
                // changes.
                if (response.getResponseCode() == 0) {
                    // An exception thrown while starting the query is caught and dropped, leaving
                    // the flag unchanged.
                    try {

                        // Only subscription purchases are queried; the result code of the query is
                        // not checked, so the purchase list alone picks the branch below.
                        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(), new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> list) {

                                // Cases: local premium with no purchases asks the server whether
                                // to revoke; local non-premium with purchases asks the server
                                // whether to grant; local premium with purchases, or non-premium
                                // without any, changes nothing.
                                if (isPremium(activity)) {
                                    if (list == null || list.isEmpty()) {
                                        // Only an explicit not-premium reply revokes here, so a
                                        // null body or a failed call keeps the user premium.
                                        PremiumApi premiumApi = ApiClientFactory.createPremiumApi(activity);
                                        premiumApi.isPremium(SessionManager.getAuthorizationHeader(activity)).enqueue(new Callback<PremiumStatus>() {
                                            @Override
                                            public void onResponse(Response<PremiumStatus> response, Retrofit retrofit) {

                                                PremiumStatus status = response.body();
                                                if (status != null) {
                                                    if (!status.isPremium()) {
                                                        revokePremium(activity);
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onFailure(Throwable t) {
                                            }
                                        });

                                    }
                                } else {
                                    if (list != null && !list.isEmpty()) {
                                        // Declared final because the verification callback inside
                                        // the loop uses the same API object.
                                        final PremiumApi premiumApi = ApiClientFactory.createPremiumApi(activity);

                                        premiumApi.isPremium(SessionManager.getAuthorizationHeader(activity)).enqueue(new Callback<PremiumStatus>() {
                                            @Override
                                            public void onResponse(Response<PremiumStatus> response, Retrofit retrofit) {
                                                PremiumStatus status = response.body();
                                                if (status != null) {
                                                    // A server reply of not-premium leads to verifying a
                                                    // purchase; a premium reply grants at once in the
                                                    // else branch, and a null body changes nothing.
                                                    if (!status.isPremium()) {
                                                        // verify the first premium subscription purchase with the server
                                                        for (Purchase purchase : list) {

                                                            // Example: with purchases A (another product), B and
                                                            // C (both with the premium2 id), only B is sent; the
                                                            // break stops after queuing that one request,
                                                            // whatever its outcome. If no purchase matches,
                                                            // nothing is sent and the flag stays off.
                                                            if (purchase.getProducts().contains("com.cyratix.premium2")) {

                                                                // Sends the auth header, the purchase token, the
                                                                // product id and the purchase's package name so the
                                                                // server can check the purchase itself.
                                                                premiumApi.verifyPurchase(SessionManager.getAuthorizationHeader(activity), purchase.getPurchaseToken(), "com.cyratix.premium2", purchase.getPackageName()).enqueue(new Callback<PurchaseResponse>() {
                                                                    @Override
                                                                    public void onResponse(Response<PurchaseResponse> response, Retrofit retrofit) {

                                                                        PurchaseResponse purchaseResponse = response.body();
                                                                        if (purchaseResponse != null) {
                                                                            // isSuccess returns a Boolean that may be null, so
                                                                            // it is checked before unboxing; only true grants,
                                                                            // null or false revokes, and a null body changes
                                                                            // nothing.
                                                                            if (purchaseResponse.isSuccess() != null && purchaseResponse.isSuccess()) {
                                                                                grantPremium(activity);
                                                                            } else {
                                                                                revokePremium(activity);
                                                                            }

                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onFailure(Throwable t) {
                                                                    }
                                                                });

                                                                break;

                                                            }
                                                        }
                                                    } else {
                                                        // The server already counts the user as premium, so
                                                        // the local flag is set without verifying any
                                                        // purchase.
                                                        grantPremium(activity);
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onFailure(Throwable t) {
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    } catch (Exception ex) {
                    }
                }
            }

            // A lost connection is not retried here; the next refreshPremiumStatus call builds and
            // connects a new client.
            @Override
            public void onBillingServiceDisconnected() {

            }

        });

    }



    /**
     * Picks the title and message from the reason, then shows a dialog with an upgrade button and
     * a later button.
     */
    public void showUpgradePrompt(Context context, UpgradeReason reason) {


        String title;
        String message;

        if (reason == UpgradeReason.SEARCH) {
            title = context.getString(R.string.upgrade_popup_search_title);
            message = context.getString(R.string.upgrade_popup_search_message);
        } else if (reason == UpgradeReason.PLAYLIST) {
            title = context.getString(R.string.upgrade_popup_playlist_title);
            message = context.getString(R.string.upgrade_popup_playlist_message);
        } else if (reason == UpgradeReason.KINDLE) {
            title = context.getString(R.string.upgrade_popup_kindle_title);
            message = context.getString(R.string.upgrade_popup_kindle_message);
        } else if (reason == UpgradeReason.OFFLINE) {
            title = context.getString( R.string.upgrade_popup_offline_title);
            message = context.getString(R.string.upgrade_popup_offline_message);
        } else {
            title = "Unlock Premium";
            message = "Upgrade to premium for enjoying seamless reading and listening experience!";
        }

        // Declared final so both button callbacks can dismiss the same dialog.
        final PrettyDialog dialog = new PrettyDialog(context)
                .setTitle(title)
                .setMessage(message);

        dialog.setTypeface(FontCache.getTypeface(context, 2));

        // The icon container is recoloured only if the dialog layout has a view with that id;
        // otherwise it keeps its default background.
        LinearLayout iconContainer = (LinearLayout) dialog.findViewById(R.id.ll_icon);
        if (iconContainer != null) {
            iconContainer.setBackground(new ColorDrawable(ContextCompat.getColor(context, R.color.upgrade_prompt_icon_background)));
        }

        dialog.setIcon(R.drawable.premium);
        // The first button opens PremiumActivity from the given context and then closes the
        // dialog; the second button only closes it.
        dialog.addButton(
                        context.getString(R.string.upgrade),
                        R.color.upgrade_prompt_buton_text,
                        R.color.upgrade_prompt_buton_background,
                        FontCache.getTypeface(context, 4),
                        0,
                        new PrettyDialogCallback() {
                            @Override
                            public void onClick() {
                                Intent intent = new Intent(context, PremiumActivity.class);
                                context.startActivity(intent);
                                dialog.dismiss();
                            }
                        }
                )
                .addButton(
                        context.getString(R.string.upgrade_prompt_later),
                        R.color.upgrade_prompt_cancel_buton_text,
                        android.R.color.transparent,
                        FontCache.getTypeface(context, 3),
                        1,
                        new PrettyDialogCallback() {
                            @Override
                            public void onClick() {
                                dialog.dismiss();
                            }
                        }
                );
        dialog.show();

    }

    /**
     * Purchase updates are ignored; the flag changes only through refreshPremiumStatus.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

    }

}
