/*
 * Wraps a Play Billing client for subscription products and passes its events to a
 * BillingManagerListener. The constructor connects at once, and the object is both the connection
 * listener and the purchases listener, so setup, disconnect and purchase results all come back to
 * its own callbacks. Product lookups either answer a per-call ProductDetailsResponseListener or
 * look up one product and hand it to listener.onStartSubscriptionFlow. startSubscriptionFlow opens
 * the purchase screen. New purchases and active-purchase queries both end in
 * listener.onPurchaseUpdated, and bought but unacknowledged purchases are acknowledged on the way.
 */
package com.lorlanor.posprinterdriver;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements BillingClientStateListener, PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";
    /**
     * Built once in the constructor with this object as purchases listener, so every purchase
     * result of this client comes back through onPurchasesUpdated.
     */
    private final BillingClient billingClient;
    /**
     * Gets setup success, the purchase lists from both onPurchasesUpdated and
     * queryActivePurchases, and the product found by queryProductDetailsAndStartSubscription.
     */
    private final BillingManagerListener listener;
    /**
     * Used here only to show the Toast when a billing flow cannot be launched.
     */
    private final Context context;

    /**
     * Callbacks from the billing client's threads; onStartSubscriptionFlow carries the product and
     * offer id so that whoever owns an Activity can start the purchase.
     */
    public interface BillingManagerListener {
        void onPurchaseUpdated(List<Purchase> purchases);
        void onBillingSetupFinished();
        void onStartSubscriptionFlow(ProductDetails productDetails, String offerId);
    }

    /**
     * Gets the product list on success or null on failure, so implementations must handle null.
     */
    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(List<ProductDetails> productDetails);
    }

    /**
     * The connection is only started here; readiness comes later through onBillingSetupFinished,
     * not when the constructor returns.
     */
    public BillingManager(Context context, BillingManagerListener listener) {
        this.context = context;
        this.listener = listener;
        this.billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        this.billingClient.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        // Only a successful setup reaches the listener; a failed setup is just logged and nothing
        // here retries it.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "Billing setup successful");
            listener.onBillingSetupFinished();
        } else {
            Log.e(TAG, "Billing setup failed: " + billingResult.getDebugMessage());
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "Billing service disconnected. Attempting to reconnect.");
        // Reconnects at once with the same callback, so each successful reconnect calls
        // listener.onBillingSetupFinished again.
        billingClient.startConnection(this);
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // Only PURCHASED entries are acknowledged; entries in any other state, such as
                // pending, still reach the listener below but are left as they are.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    Log.d(TAG, "Compra activa: " + purchase.getOrderId());
                    if (!purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                        // Acknowledgement is asynchronous and its result is only logged; the
                        // listener call below does not wait for it, so the listener may still see
                        // isAcknowledged false.
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackBillingResult -> {
                            if (ackBillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                Log.d(TAG, "Compra reconocida correctamente.");
                            } else {
                                Log.e(TAG, "Error al reconocer la compra: " + ackBillingResult.getDebugMessage());
                            }
                        });
                    }
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.d(TAG, "User canceled the purchase");
        } else {
            Log.e(TAG, "Error in purchase update: " + billingResult.getDebugMessage());
        }
        // Runs on every outcome, including cancel and error, so the listener must accept a null
        // list whenever the client passes one.
        listener.onPurchaseUpdated(purchases);
    }

    /**
     * Sends only the first id, as a subscription query, and only logs the outcome; an empty list
     * makes get(0) throw IndexOutOfBoundsException.
     */
    public void queryProductDetailsOLD(List<String> productIds, BillingClient.ProductType productType) {
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder().setProductList(
                        ImmutableList.of(QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productIds.get(0)) // Usamos el primer producto como ejemplo
                                .setProductType("subs")
                                .build()
                        )
                ).build();
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null) {
                Log.d(TAG, "Product details retrieved successfully");
            } else {
                Log.e(TAG, "Error al obtener detalles del producto: " + billingResult.getDebugMessage());
            }
        });
    }


    public void startSubscriptionFlow(Activity activity, ProductDetails productDetails, String offerId) {
        Log.d(TAG, "startSubscriptionFlow");
        // Takes the token of the first subscription offer of the product, so
        // getSubscriptionOfferDetails must return a non-empty list here or this line throws.
        String offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .setOfferToken(offerToken)
                                .build()
                );
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();
        BillingResult billingResult = billingClient.launchBillingFlow((Activity) activity, billingFlowParams);
        // A non-OK result means the purchase screen was not shown; when it is shown, the outcome
        // arrives later in onPurchasesUpdated.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "Error starting subscription flow: " + billingResult.getDebugMessage());
            Toast.makeText(context, R.string.error_while_start_subscription_flow, Toast.LENGTH_SHORT).show();
        } else {
            Log.d(TAG, "startSubscriptionFlow Iniciado");
        }
    }

    public void disconnect() {
        if (billingClient.isReady()) {
            billingClient.endConnection();
        }
    }

    /**
     * Builds one subscription entry per id and answers through customListener rather than the
     * shared listener; for example ids [a, b] give a two-product query and a list of at most two
     * details.
     */
    public void queryProductDetails(List<String> productIds, ProductDetailsResponseListener customListener) {

        Log.i(TAG, "queryProductDetails productIds" + productIds);
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productId : productIds) {
            products.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build());
        }

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null) {
                customListener.onProductDetailsResponse(productDetailsList);
            } else {
                Log.e(TAG, "Error al obtener detalles de productos: " + billingResult.getDebugMessage());
                // Null tells the caller the query failed, which is different from an empty list
                // returned by a successful query.
                customListener.onProductDetailsResponse(null);
            }
        });
    }

    public void queryActivePurchases() {
        Log.d(TAG, "queryActivePurchases");
        // Only subscriptions are queried; results go to the same listener.onPurchaseUpdated used
        // for new purchases without being acknowledged here, and a failed query calls no listener.
        billingClient.queryPurchasesAsync(
                BillingClient.ProductType.SUBS,
                (billingResult, purchases) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                        Log.d(TAG, "queryActivePurchases:Result");
                        listener.onPurchaseUpdated(purchases);
                    } else {
                        Log.e(TAG, "Error al consultar compras activas: " + billingResult.getDebugMessage());
                    }
                });
    }

    /**
     * Does not launch the flow itself: it looks up one product and passes its ProductDetails with
     * offerId to listener.onStartSubscriptionFlow.
     */
    public void queryProductDetailsAndStartSubscription(Activity activity, String productId, String offerId) {
        Log.d(TAG, "Se recibió un ID de producto queryProductDetailsAndStartSubscription(" + productId);

        // Build the query parameters
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(
                        ImmutableList.of(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(productId)
                                        .setProductType(BillingClient.ProductType.SUBS)
                                        .build()))
                .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null) {
                // If no returned product has the requested id, nothing is reported to the listener
                // and the call ends silently.
                for (ProductDetails productDetails : productDetailsList) {
                    if (productDetails.getProductId().equals(productId)) {
                        Log.e(TAG, "Producto encontrado inicio suscription: " + productId.toString());
                        listener.onStartSubscriptionFlow(productDetails, offerId);
                        break;
                    }
                }
            } else {
                Log.e(TAG, "Error al consultar detalles del producto: " + billingResult.getDebugMessage());
            }
        });
    }
}
