// Stand-in for Play Billing's AcknowledgePurchaseResponseListener, written for this project; not the real library.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
