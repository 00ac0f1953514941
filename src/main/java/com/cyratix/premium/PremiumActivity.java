/*
 * Screen that sells the "com.cyratix.premium2" subscription through the Play Billing library and
 * shows whether premium is active. onCreate connects the BillingClient. Its setup callback
 * requests product details, and SubscriptionDetailsListener stores them in subscriptionDetails and
 * writes the price onto the buy button. The buy button starts the billing flow, or, while details
 * are missing, sets launchWhenReady and queries again, so the flow starts when the details arrive.
 * Purchases reach onPurchasesUpdated, which acknowledges the matching purchase and sends its token
 * to the server; premium is granted through PremiumManager only after the server confirms it.
 * onCreate also asks the server whether premium is already active.
 */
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

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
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

import org.apache.commons.lang3.StringUtils;

import account.PremiumStatus;

import java.util.ArrayList;
import java.util.List;

import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.common.collect.ImmutableList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * Screen for the com.cyratix.premium2 subscription. It is passed to builder.setListener, and
 * onPurchasesUpdated receives a billing result together with a list of purchases.
 */
public class PremiumActivity extends AppCompatActivity implements PurchasesUpdatedListener {

  /**
   * Formatted price of the subscription; empty until product details with a readable price arrive.
   */
  private String priceText = "";
  private boolean subscriptionAvailable = false;


  private boolean billingReady;
  private BillingClient billingClient;

  private ProductDetails subscriptionDetails = null;
  /**
   * Set by the buy button while details are missing; SubscriptionDetailsListener starts the flow
   * once and clears it.
   */
  boolean launchWhenReady = false;

  /**
   * Handles both the query made after billing setup and the query made from the buy button.
   */
  private class SubscriptionDetailsListener implements ProductDetailsResponseListener {

    @Override
    public void onProductDetailsResponse(
        BillingResult billingResult,
        java.util.List<ProductDetails> skuDetailsList) {
      // A non-OK result or null list returns without touching any state, so a pending
      // launchWhenReady stays set until a later query succeeds.
      if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
          || skuDetailsList == null) {
        return;
      }

      for (ProductDetails productDetailsItem : skuDetailsList) {
        String productId = productDetailsItem.getProductId();
        // Only the premium2 product is used; entries with other ids are skipped.
        if (!"com.cyratix.premium2".equals(productId)) {
          continue;
        }

        java.util.List<ProductDetails.SubscriptionOfferDetails> offers = productDetailsItem.getSubscriptionOfferDetails();
        // Any missing offer or pricing phase throws here and leaves priceText as before, usually
        // empty.
        try {
          // The price comes from the first pricing phase of the first offer. If that offer begins
          // with a trial phase, the trial phase's price is the one shown.
          priceText = offers
              .get(0)
              .getPricingPhases()
              .getPricingPhaseList()
              .get(0)
              .getFormattedPrice();
        } catch (Exception exception) {
          new StringBuilder().append("Error retriving price for subscription with Id ").append(productId);
        }

        if (!StringUtils.isEmpty(priceText)) {
          Button costText = (Button) findViewById(R.id.buyButton);
          if (costText != null) {
            costText.setText(getString(R.string.premium_price, priceText)
               );
          }
        }

        // Details are stored even when no price could be read, so buying still works without a
        // price label.
        subscriptionDetails = productDetailsItem;

        // A press made before the details arrived is served now, once.
        if (launchWhenReady) {
          launchBillingFlow();
          launchWhenReady = false;
        }

        break;
      }

      // Also requires the device's billing service to report subscription support.
      if (subscriptionDetails != null
          && billingClient
              .isFeatureSupported("subscriptions")
              .getResponseCode()
              == BillingClient.BillingResponseCode.OK) {
        subscriptionAvailable = true;
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The premium theme must be applied before super.onCreate so the layout inflates with it.
    setTheme(R.style.theme_premium);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_premium);

    // ---- Toolbar ----
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar ab = getSupportActionBar();
    ab.setDisplayHomeAsUpEnabled(true);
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
    // The library requires pending-purchase support before build, and setListener routes every
    // purchase update to onPurchasesUpdated.
    builder.enablePendingPurchases();
    builder.setListener(this);
    billingClient = builder.build();
    billingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult br) {
        // Details are queried only after a successful setup; if setup fails, they stay null until
        // the buy button queries again.
        if (br.getResponseCode() == BillingClient.BillingResponseCode.OK) {
          billingReady = true;
          billingClient.queryProductDetailsAsync(
              buildSubscriptionQuery(), new SubscriptionDetailsListener());
        }
      }

      @Override
      public void onBillingServiceDisconnected() {
        billingReady = false;
      }
    });

    // ---- Buy button ----
    Button buyButton = findViewById(R.id.buyButton);
    buyButton.setOnClickListener(v -> {
      // Each press made while details are missing sends another query; the flow launches once the
      // first successful answer arrives.
      if (subscriptionDetails == null) {
        launchWhenReady = true;
        billingClient.queryProductDetailsAsync(
            buildSubscriptionQuery(), new SubscriptionDetailsListener());
      } else {
        launchBillingFlow();
      }
    });
    // The buy state is shown first and replaced by showPremiumActive when the local flag or the
    // server reports premium.
    showBuyButton();

    // ---- Server-side premium restore ----
    // Ask the server whether premium is already active and show it if so.
    if (PremiumManager.isPremium(this)) {
      showPremiumActive();
    } else {
      Call<PremiumStatus> restoreCall =
          ApiClientFactory.createPremiumApi(this).isPremium(SessionManager.getAuthorizationHeader(this));
      restoreCall.enqueue(new Callback<PremiumStatus>() {
        @Override
        public void onResponse(Response<PremiumStatus> response, Retrofit retrofit) {
          PremiumStatus result = response.body();
          // A missing body or a non-premium result leaves the buy button showing, and so does a
          // failed call.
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
    // Only the home item is handled, but every item is reported as handled.
    if (item.getItemId() == android.R.id.home) {
      super.onBackPressed();
    }
    return true;
  }

  // ---- Billing flow ----

  AcknowledgePurchaseResponseListener purchaseListener = new AcknowledgePurchaseResponseListener() {

    // The acknowledgement result is ignored here; after a server success, verifyPurchaseWithServer
    // acknowledges again if the purchase is not marked acknowledged.
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
    }
  };

  /**
   * Builds a query for the single subscription product, used by both setup and the buy button.
   */
  private QueryProductDetailsParams buildSubscriptionQuery() {
    ImmutableList<QueryProductDetailsParams.Product> subscriptionProducts =
        ImmutableList.of(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("com.cyratix.premium2")
                .setProductType("subs")
                .build());
    return QueryProductDetailsParams.newBuilder()
        .setProductList(subscriptionProducts)
        .build();
  }

  /**
   * Requires subscriptionDetails to be set with at least one offer, and uses the first offer's
   * token; both callers call it only once details are stored.
   */
  private void launchBillingFlow() {
    ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsList =
        ImmutableList.of(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(subscriptionDetails)
                .setOfferToken(subscriptionDetails
                    .getSubscriptionOfferDetails()
                    .get(0)
                    .getOfferToken())
                .build());

    BillingFlowParams flowParams =
        BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsList)
            .build();

    billingClient.launchBillingFlow(this, flowParams);
  }

  @Override
  public void onPurchasesUpdated(
      BillingResult billingResult,
      java.util.List<Purchase> purchases) {
    final int responseCode = billingResult.getResponseCode();

    // Only the first purchase containing the premium product is acknowledged and verified; any
    // later ones in the list are ignored.
    if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
      for (Purchase purchase : purchases) {
        if (purchase.getProducts().contains("com.cyratix.premium2")) {
          // Acknowledgement and server verification both run asynchronously and independently of
          // each other.
          acknowledgePurchase(purchase);
          verifyPurchaseWithServer(purchase);
          return;
        }
      }
    } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
      showSnackbar(getString(R.string.premium_purchase_cancelled));
    } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
      // With a null list, billingClient.queryPurchasesAsync is called with "subs" and its callback
      // applies the same first-match handling.
      if (purchases == null) {
        if (billingClient != null) {
          billingClient.queryPurchasesAsync(
              QueryPurchasesParams.newBuilder()
                  .setProductType("subs")
                  .build(),
              new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(
                    BillingResult responseBillingResult,
                    java.util.List<Purchase> queryPurchases) {
                  for (Purchase p : queryPurchases) {
                    if (p.getProducts().contains("com.cyratix.premium2")) {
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
          if (p.getProducts().contains("com.cyratix.premium2")) {
            acknowledgePurchase(p);
            verifyPurchaseWithServer(p);
            return;
          }
        }
      }
    } else {
      // BILLING_UNAVAILABLE gets its own message; any other code, such as ERROR, gets the generic
      // purchase-failed message.
      final int msgId = responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
          ? R.string.premium_billing_unavailable
          : R.string.premium_purchase_failed;
      showSnackbar(getString(msgId));
    }
  }

  /**
   * Sends the purchase token, product id and package name to the server, whose answer decides
   * whether premium is granted or revoked.
   */
  private void verifyPurchaseWithServer(final Purchase purchase) {
    Call<PurchaseResponse> call = ApiClientFactory.createPremiumApi(this).verifyPurchase(
        SessionManager.getAuthorizationHeader(this),
        purchase.getPurchaseToken(),
        "com.cyratix.premium2",
        purchase.getPackageName());

    call.enqueue(new Callback<PurchaseResponse>() {

      @Override
      public void onResponse(Response<PurchaseResponse> response, Retrofit retrofit) {
        PurchaseResponse body = response.body();
        if (body != null) {
          // isSuccess returns a Boolean that may be null, and null counts as a failed
          // verification.
          if (body.isSuccess() != null && body.isSuccess()) {
            PremiumManager.grantPremium(PremiumActivity.this);
            showPremiumActive();
            // Records a "justpurchased" flag in the "authe" preferences; apply writes it in the
            // background.
            SharedPreferences prefs = PremiumActivity.this.getSharedPreferences("authe", 0);
            prefs.edit().putBoolean("justpurchased", true).apply();
            if (!purchase.isAcknowledged()) {
              acknowledgePurchase(purchase);
            }
          } else {
            // A body without success revokes premium locally, reports the body text through
            // sendSupportMessage and tells the user verification failed.
            PremiumManager.revokePremium(PremiumActivity.this);
            new StringBuilder().append("Verification failed on premium activity").append(body.toString());
            sendSupportMessage("Readwell Server Verification failed on premiumactivity"
                + body.toString());
            showSnackbar(getString(R.string.premium_purchase_verify_failed));
          }
        } else {
          // Without a parsed body, the error body text, if any, is read, a support message is sent
          // and the generic failure is shown; premium is not changed.
          ResponseBody errBody = response.errorBody();
          String errMsg = errBody != null ? errBody.toString() : "";
          new StringBuilder().append("Purchase response failed on premiumactivity ").append(errMsg);
          sendSupportMessage("Readwell Server Verification failed on premiumactivity, no purchase response");
          showSnackbar(getString(R.string.premium_purchase_failed));
        }
      }

      @Override
      public void onFailure(Throwable t) {
        // A network failure only shows a message and leaves the premium state as it was.
        showSnackbar(getString(R.string.premium_purchase_server_failed));
      }
    });
  }

  // ---- Helpers ----

  private void acknowledgePurchase(Purchase purchase) {
    // Acknowledges by purchase token; the outcome goes to purchaseListener.
    AcknowledgePurchaseParams params =
        AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.getPurchaseToken())
            .build();
    billingClient.acknowledgePurchase(params, purchaseListener);
  }

  /**
   * Hides the buy button, shows the active text and switches the footer to the premium background
   * colour.
   */
  private void showPremiumActive() {
    ((Button) findViewById(R.id.buyButton)).setVisibility(View.GONE);
    ((TextView) findViewById(R.id.activeText)).setVisibility(View.VISIBLE);
    ((RelativeLayout) findViewById(R.id.footer))
        .setBackgroundColor(
            getResources().getColor(R.color.premium_primary_background));

  }

  /**
   * Reverses showPremiumActive: shows the buy button, hides the active text and sets a white
   * footer.
   */
  private void showBuyButton() {
    ((Button) findViewById(R.id.buyButton)).setVisibility(View.VISIBLE);
    ((TextView) findViewById(R.id.activeText)).setVisibility(View.GONE);
    ((RelativeLayout) findViewById(R.id.footer))
        .setBackgroundColor(getResources().getColor(R.color.white));
  }

  /**
   * Snackbars are anchored to the premiumLayout view.
   */
  private void showSnackbar(String message) {
    final View v = findViewById(R.id.premiumLayout);
    Snackbar.make(v, message, Snackbar.LENGTH_LONG).show();
  }

  private void trackScreen(String screenName) {
    CyraTixApplication app = (CyraTixApplication) getApplication();
    app.getTracker(CyraTixApplication.TrackerId.APP_TRACKER);
  }

  /**
   * Posts the stored "uName" (empty if absent) and the message as the form fields "cname" and
   * "cmessage" on a background thread. The endpoint comes from the "cyratix.premium.contact.url"
   * system property, with a fixed default.
   */
  private void sendSupportMessage(String message) {
    String name = "";
    SharedPreferences prefs = this.getSharedPreferences("authe", 0);
    name = prefs.getString("uName", "");
    final java.util.List<NameValuePair> params = new ArrayList<>();
    params.add(new BasicNameValuePair("cname", name));
    params.add(new BasicNameValuePair("cmessage", message));
    AsyncTask.execute(new Runnable() {
      @Override
      public void run() {
        ArticleUtils.postFormSecure(System.getProperty("cyratix.premium.contact.url", "https://www.readwell.example/contactReadwell.do"),
            params);
      }
    });
  }
}
