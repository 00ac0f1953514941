package com.cyratix.premium;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.android.material.snackbar.Snackbar;
import com.cyratix.ArticleUtils;
import com.cyratix.CyraTixApplication;
import com.cyratix.R;
import com.squareup.okhttp.ResponseBody;

import api.ApiClientFactory;
import api.SessionManager;

import premium.PremiumManager;
import premium.PurchaseResponse;

import app.storage.FontCache;

import h6.c_2;

import status.PremiumStatusResponse;

import java.util.ArrayList;
import java.util.List;

import o0.g_2;

import org.apache.http.message.BasicNameValuePair;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * Screen for the com.cyratix.premium2 subscription. It is passed to builder.c, and i receives a
 * billing result together with a list of purchases.
 */
public class PremiumActivity extends AppCompatActivity implements g_2 {

  private String priceText = "";
  private boolean subscriptionAvailable = false;


  private boolean billingReady;
  private BillingClient billingClient;

  /**
   * This stays null until a product query returns premium2. A buy tap before then sets
   * launchWhenReady instead.
   */
  private ProductDetails subscriptionDetails = null;
  boolean launchWhenReady = false;

  private class SubscriptionDetailsListener implements o0.e_2 {

    @Override
    public void a(
        BillingResult billingResult,
        java.util.List<ProductDetails> skuDetailsList) {
      // On a non-OK result or a null list, subscriptionDetails is left unchanged and a pending
      // launchWhenReady stays set.
      if (billingResult.b() != BillingClient.BillingResponseCode.OK
          || skuDetailsList == null) {
        return;
      }

      for (ProductDetails productDetailsItem : skuDetailsList) {
        String productId = productDetailsItem.b();
        // Only premium2 is used, and the loop stops at the first match.
        if (!"com.cyratix.premium2".equals(productId)) {
          continue;
        }

        java.util.List<ProductDetails.SubscriptionOfferDetails> offers = productDetailsItem.d();
        // Any exception while reading the price, such as an empty offer list, leaves priceText and
        // the button text unchanged.
        try {
          priceText = offers
              .get(0)
              .b()
              .a()
              .get(0)
              .a();
        } catch (Exception exception) {
          new StringBuilder().append("Error retriving price for subscription with Id ").append(productId);
        }

        if (!c_2.d(priceText)) {
          Button costText = (Button) findViewById(R.id.buyButton);
          if (costText != null) {
            costText.setText(getString(R.string.premium_price, priceText)
               );
          }
        }

        // This must be set before launchBillingFlow, which reads it.
        subscriptionDetails = productDetailsItem;

        // The flag is cleared after the launch, so a later details result does not open the flow a
        // second time.
        if (launchWhenReady) {
          launchBillingFlow();
          launchWhenReady = false;
        }

        break;
      }

      // subscriptionAvailable is only ever set to true here, never back to false.
      if (subscriptionDetails != null
          && billingClient
              .isFeatureSupported("subscriptions")
              .b()
              == BillingClient.BillingResponseCode.OK) {
        subscriptionAvailable = true;
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme is applied before super.onCreate so the layout inflates with it.
    setTheme(R.style.theme_premium);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_premium);

    // ---- Toolbar ----
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar ab = getSupportActionBar();
    ab.x(true);
    setTitle("");
    TextView ptv = (TextView) findViewById(R.id.premiumTitleText);
    ptv.setTextSize(18);
    TextView ptv2 = (TextView) findViewById(R.id.premiumTitleText2);
    ptv2.setTextSize(18);
    ptv2.setTypeface(FontCache.getTypeface(this, 3));
    ((TextView) findViewById(R.id.searchHeaderPremium)).setTypeface(FontCache.getTypeface(this, 3));
    ((TextView) findViewById(R.id.playlistHeaderPremium)).setTypeface(FontCache.getTypeface(this, 3));
    ((TextView) findViewById(R.id.statsHeaderPremium)).setTypeface(FontCache.getTypeface(this, 3));
    ((TextView) findViewById(R.id.kindleHeaderPremium)).setTypeface(FontCache.getTypeface(this, 3));
    ((TextView) findViewById(R.id.comfortHeaderPremium)).setTypeface(FontCache.getTypeface(this, 3));

    // ---- Set up Google Billing ----
    BillingClient.Builder builder = BillingClient.newBuilder(this);
    builder.b();
    builder.c(this);
    billingClient = builder.a();
    // The product query starts only when this callback reports OK. Until then subscriptionDetails
    // stays null.
    billingClient.g(new o0.d_2() {
      @Override
      public void a(BillingResult br) {
        if (br.b() == BillingClient.BillingResponseCode.OK) {
          billingReady = true;
          billingClient.queryProductDetailsAsync(
              buildSubscriptionQuery(), new SubscriptionDetailsListener());
        }
      }

      @Override
      public void b() {
        billingReady = false;
      }
    });

    // ---- Buy button ----
    Button buyButton = findViewById(R.id.buyButton);
    // Before the details have loaded, the tap is remembered and a new query starts; the listener
    // then launches the flow. Several early taps lead to at most one launch per loaded result.
    buyButton.setOnClickListener(v -> {
      if (subscriptionDetails == null) {
        launchWhenReady = true;
        billingClient.queryProductDetailsAsync(
            buildSubscriptionQuery(), new SubscriptionDetailsListener());
      } else {
        launchBillingFlow();
      }
    });
    // The buy state is shown first. It switches to the active state from the local flag or, later,
    // from the server reply.
    showBuyButton();

    // ---- Server-side premium restore ----
    // Ask the server whether premium is already active and show it if so.
    if (PremiumManager.isPremium(this)) {
      showPremiumActive();
    } else {
      // A server reply of premium grants premium locally. A failed call or a non-premium reply
      // leaves the buy button in place.
      Call<PremiumStatusResponse> restoreCall =
          ApiClientFactory.createPremiumApi(this).getPremiumStatus(SessionManager.getAuthorizationHeader(this));
      restoreCall.enqueue(new Callback<PremiumStatusResponse>() {
        @Override
        public void onResponse(Response<PremiumStatusResponse> response, Retrofit retrofit) {
          PremiumStatusResponse result = response.body();
          if (result != null && result.isPremium()) {
            PremiumManager.grantPremium(PremiumActivity.this);
            showPremiumActive();
          }
        }

        @Override
        public void onFailure(Throwable t) {
        }
      });
    }

    // Analytics
    trackScreen("PREMIUM");
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      super.onBackPressed();
    }
    return true;
  }

  // ---- Billing flow ----

  o0.b_2 purchaseListener = new o0.b_2() {

    // The acknowledgement result is not checked.
    @Override
    public void a(BillingResult billingResult) {
    }
  };

  private QueryProductDetailsParams buildSubscriptionQuery() {
    a4.g_2 subscriptionProducts =
        a4.g_2.o(
            QueryProductDetailsParams.Product.a()
                .b("com.cyratix.premium2")
                .c("subs")
                .a());
    return QueryProductDetailsParams.a()
        .b(subscriptionProducts)
        .a();
  }

  /**
   * Precondition: subscriptionDetails is non-null and has at least one offer, otherwise get(0)
   * throws. Both callers only reach this once details are set.
   */
  private void launchBillingFlow() {
    a4.g_2 productDetailsList =
        a4.g_2.o(
            BillingFlowParams.ProductDetailsParams.a()
                .c(subscriptionDetails)
                .b(subscriptionDetails
                    .d()
                    .get(0)
                    .a())
                .a());

    BillingFlowParams flowParams =
        BillingFlowParams.a()
            .b(productDetailsList)
            .a();

    billingClient.launchBillingFlow(this, flowParams);
  }

  @Override
  public void i(
      BillingResult billingResult,
      java.util.List<Purchase> purchases) {
    final int responseCode = billingResult.b();

    // Only the first purchase that contains premium2 is handled. An OK result with no such
    // purchase does nothing.
    if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
      for (Purchase purchase : purchases) {
        if (purchase.c().contains("com.cyratix.premium2")) {
          // The acknowledgement is requested before and regardless of the server verification.
          acknowledgePurchase(purchase);
          verifyPurchaseWithServer(purchase);
          return;
        }
      }
    } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
      showSnackbar(getString(R.string.premium_purchase_cancelled));
    } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
      // With a null list, billingClient.f is called with "subs" and its callback applies the same
      // first-match handling.
      if (purchases == null) {
        if (billingClient != null) {
          billingClient.f(
              o0.h_2.a()
                  .b("subs")
                  .a(),
              new o0.f_2() {
                @Override
                public void a(
                    BillingResult responseBillingResult,
                    java.util.List<Purchase> queryPurchases) {
                  for (Purchase p : queryPurchases) {
                    if (p.c().contains("com.cyratix.premium2")) {
                      acknowledgePurchase(p);
                      verifyPurchaseWithServer(p);
                      return;
                    }
                  }
                }
              });
        }
      } else {
        for (Purchase p : purchases) {
          if (p.c().contains("com.cyratix.premium2")) {
            acknowledgePurchase(p);
            verifyPurchaseWithServer(p);
            return;
          }
        }
      }
    } else {
      // BILLING_UNAVAILABLE has its own message. Every other code gets the generic failure text.
      final int msgId = responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
          ? R.string.premium_billing_unavailable
          : R.string.premium_purchase_failed;
      showSnackbar(getString(msgId));
    }
  }

  /**
   * Outcomes: success grants premium and sets "justpurchased" in "authe". An explicit failure,
   * including a null isSuccess, revokes premium and reports to support. A missing body only
   * reports the failure, without revoking. A network failure only shows a message.
   */
  private void verifyPurchaseWithServer(final Purchase purchase) {
    Call<PurchaseResponse> call = ApiClientFactory.createPremiumApi(this).verifyPurchase(
        SessionManager.getAuthorizationHeader(this),
        purchase.d(),
        "com.cyratix.premium2",
        purchase.b());

    call.enqueue(new Callback<PurchaseResponse>() {

      @Override
      public void onResponse(Response<PurchaseResponse> response, Retrofit retrofit) {
        PurchaseResponse body = response.body();
        if (body != null) {
          if (body.isSuccess() != null && body.isSuccess()) {
            PremiumManager.grantPremium(PremiumActivity.this);
            showPremiumActive();
            SharedPreferences prefs = PremiumActivity.this.getSharedPreferences("authe", 0);
            prefs.edit().putBoolean("justpurchased", true).apply();
            if (!purchase.f()) {
              acknowledgePurchase(purchase);
            }
          } else {
            PremiumManager.revokePremium(PremiumActivity.this);
            new StringBuilder().append("Verification failed on premium activity").append(body.toString());
            sendSupportMessage("Readwell Server Verification failed on premiumactivity"
                + body.toString());
            showSnackbar(getString(R.string.premium_purchase_verify_failed));
          }
        } else {
          ResponseBody errBody = response.errorBody();
          String errMsg = errBody != null ? errBody.toString() : "";
          new StringBuilder().append("Purchase response failed on premiumactivity ").append(errMsg);
          sendSupportMessage("Readwell Server Verification failed on premiumactivity, no purchase response");
          showSnackbar(getString(R.string.premium_purchase_failed));
        }
      }

      @Override
      public void onFailure(Throwable t) {
        showSnackbar(getString(R.string.premium_purchase_server_failed));
      }
    });
  }

  // ---- Helpers ----

  private void acknowledgePurchase(Purchase purchase) {
    o0.a_2 params =
        o0.a_2.b()
            .b(purchase.d())
            .a();
    billingClient.a(params, purchaseListener);
  }

  private void showPremiumActive() {
    ((Button) findViewById(R.id.buyButton)).setVisibility(View.GONE);
    ((TextView) findViewById(R.id.activeText)).setVisibility(View.VISIBLE);
    ((RelativeLayout) findViewById(R.id.footer))
        .setBackgroundColor(
            getResources().getColor(R.color.premium_primary_background));

  }

  private void showBuyButton() {
    ((Button) findViewById(R.id.buyButton)).setVisibility(View.VISIBLE);
    ((TextView) findViewById(R.id.activeText)).setVisibility(View.GONE);
    ((RelativeLayout) findViewById(R.id.footer))
        .setBackgroundColor(getResources().getColor(R.color.white));
  }

  private void showSnackbar(String message) {
    final View v = findViewById(R.id.premiumLayout);
    Snackbar.make(v, message, Snackbar.LENGTH_LONG).O();
  }

  private void trackScreen(String screenName) {
    CyraTixApplication app = (CyraTixApplication) getApplication();
    app.getTracker(CyraTixApplication.TrackerId.APP_TRACKER);
  }

  /**
   * The sender name comes from "uName" in "authe" and is empty if unset. The post runs on a
   * background thread because Android forbids network calls on the main thread. Its result is
   * ignored.
   */
  private void sendSupportMessage(String message) {
    String name = "";
    SharedPreferences prefs = this.getSharedPreferences("authe", 0);
    name = prefs.getString("uName", "");
    final java.util.List<BasicNameValuePair> params = new ArrayList<>();
    params.add(new BasicNameValuePair("cname", name));
    params.add(new BasicNameValuePair("cmessage", message));
    AsyncTask.execute(new Runnable() {
      @Override
      public void run() {
        ArticleUtils.postFormSecure("https://www.readwell.example/contactReadwell.do",
            params);
      }
    });
  }
}
