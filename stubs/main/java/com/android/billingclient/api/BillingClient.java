// Stand-in for Play Billing's BillingClient, written for this project; not the real library. Never charges: answers as an unpaid user.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    private static final Map<String, ProductDetails> registeredProducts = new LinkedHashMap<>();
    private static final List<Purchase> registeredPurchases = new ArrayList<>();

    private boolean ready;

    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static synchronized void registerProductForTest(ProductDetails productDetails) {
        registeredProducts.put(productDetails.getProductId(), productDetails);
    }

    public static synchronized void registerPurchaseForTest(Purchase purchase) {
        registeredPurchases.add(purchase);
    }

    public static synchronized void clearForTest() {
        registeredProducts.clear();
        registeredPurchases.clear();
    }

    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        // Answered later on the main thread, as a real connection is, so the caller's setup ends first.
        new Handler(Looper.getMainLooper()).post(() -> listener.onBillingSetupFinished(ok()));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Calls the listener at once on the caller's thread, whereas Play Billing answers later. Only
     * products registered for the test are found.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product product : params.getProductList()) {
                ProductDetails details = registeredProducts.get(product.getProductId());
                if (details != null && !found.contains(details)) {
                    found.add(details);
                }
            }
        }
        listener.onProductDetailsResponse(ok(), found);
    }

    public void queryPurchasesAsync(String productType, PurchasesResponseListener listener) {
        List<Purchase> purchases;
        synchronized (BillingClient.class) {
            purchases = new ArrayList<>(registeredPurchases);
        }
        listener.onQueryPurchasesResponse(ok(), purchases);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase flow exists here, so the purchases listener is never called.
        return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE,
                "Billing stand-in: purchase flow not available");
    }

    /**
     * Ignores the params and reports OK without changing any Purchase, unlike Play Billing, which
     * acknowledges the purchase with Google Play.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(ok());
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public static class Builder {
        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        /**
         * Builds with no listener set, unlike Play Billing, which throws then.
         */
        public BillingClient build() {
            return new BillingClient();
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }
}
