/*
 * Keeps one static, shared reference to a list of billing product details, null until set;
 * SubscriptionOptionsActivity reads it and shows no list when it is null.
 */
package com.lorlanor.posprinterdriver;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

public class SubscriptionDataHolder {
    private static List<ProductDetails> productDetailsList;

    public static void setProductDetailsList(List<ProductDetails> productDetailsList) {
        SubscriptionDataHolder.productDetailsList = productDetailsList;
    }

    public static List<ProductDetails> getProductDetailsList() {
        return productDetailsList;
    }
}
