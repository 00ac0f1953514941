package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Play Billing's Purchase: one owned product with its purchase token. Only a test
 * creates one (see BillingClient.setTestPurchase).
 */
public final class Purchase {

    private final List<String> products;
    private final String purchaseToken;
    private final String packageName;
    private boolean acknowledged;

    /**
     * Built from fields and acknowledged in place here; the real one is parsed from JSON.
     */
    public Purchase(String productId, String purchaseToken, String packageName) {
        this.products = Collections.singletonList(productId);
        this.purchaseToken = purchaseToken;
        this.packageName = packageName;
    }

    public List<String> getProducts() {
        return products;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }
}
