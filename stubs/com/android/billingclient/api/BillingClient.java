package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Play Billing's BillingClient. There is no store here: the connection succeeds, the
 * subscription product com.cyratix.premium2 is offered with a price, and the user owns nothing, so
 * queries return no purchase and a purchase flow reports billing as unavailable. Only a test's own
 * call to setTestPurchase puts a purchase in place; the purchase flow then delivers it. Listeners
 * are called later on the main thread, as the real client does.
 */
public class BillingClient {

    /** Response codes of BillingResult.getResponseCode. */
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    static final String OFFERED_PRODUCT_ID = "com.cyratix.premium2";
    static final String OFFERED_PRODUCT_TYPE = "subs";
    static final String OFFERED_PRICE = "$2.99";

    private static Purchase testPurchase;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /** Test hook: the purchase the user owns from now on (null for none). */
    public static void setTestPurchase(Purchase purchase) {
        testPurchase = purchase;
    }

    /**
     * The context is ignored here; the real client uses it to bind to the Play Store service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Setup always reports OK and onBillingServiceDisconnected is never called here, unlike the
     * real client, whose connection can fail or drop.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    /**
     * Decided by the name alone here; the real client asks the Play Store.
     */
    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult("subscriptions".equals(feature)
                ? BillingResponseCode.OK : BillingResponseCode.BILLING_UNAVAILABLE);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
            final ProductDetailsResponseListener listener) {
        final List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            if (OFFERED_PRODUCT_ID.equals(product.getProductId())
                    && OFFERED_PRODUCT_TYPE.equals(product.getProductType())) {
                ProductDetails.PricingPhases phases = new ProductDetails.PricingPhases(
                        Collections.singletonList(new ProductDetails.PricingPhase(OFFERED_PRICE)));
                details.add(new ProductDetails(OFFERED_PRODUCT_ID, Collections.singletonList(
                        new ProductDetails.SubscriptionOfferDetails(OFFERED_PRODUCT_ID + ".offer", phases))));
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
            }
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final List<Purchase> purchases = new ArrayList<>();
        Purchase owned = testPurchase;
        if (owned != null && OFFERED_PRODUCT_TYPE.equals(params.getProductType())) {
            purchases.add(owned);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases);
            }
        });
    }

    /**
     * With no test purchase set the flow reports BILLING_UNAVAILABLE (there is no store to pay);
     * otherwise it delivers the test purchase as bought.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen is shown and the activity and params are ignored here; the listener
        // gets the same code that is returned.
        final Purchase owned = testPurchase;
        final BillingResult result = new BillingResult(owned != null
                ? BillingResponseCode.OK : BillingResponseCode.BILLING_UNAVAILABLE);
        if (purchasesUpdatedListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    purchasesUpdatedListener.onPurchasesUpdated(result,
                            owned != null ? Collections.singletonList(owned) : null);
                }
            });
        }
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            final AcknowledgePurchaseResponseListener listener) {
        Purchase owned = testPurchase;
        final int code;
        if (owned != null && owned.getPurchaseToken() != null
                && owned.getPurchaseToken().equals(params.getPurchaseToken())) {
            // Acknowledging changes the shared test purchase itself here.
            owned.setAcknowledged(true);
            code = BillingResponseCode.OK;
        } else {
            code = BillingResponseCode.ITEM_NOT_OWNED;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(new BillingResult(code));
            }
        });
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Does nothing here.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * A null listener is accepted here, while the real build throws IllegalArgumentException.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
