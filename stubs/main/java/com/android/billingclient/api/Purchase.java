// Stand-in for Play Billing's Purchase, written for this project; not the real library.
package com.android.billingclient.api;

/**
 * Any int passes straight through getPurchaseState() in this stub. Play Billing's PurchaseState
 * also defines UNSPECIFIED_STATE as 0, which this stub omits.
 */
public class Purchase {
    private final String orderId;
    private final String purchaseToken;
    private final int purchaseState;
    private final boolean acknowledged;
    private final String originalJson;
    private final String signature;

    public Purchase(String orderId, String purchaseToken, int purchaseState, boolean acknowledged,
                    String originalJson, String signature) {
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }
}
