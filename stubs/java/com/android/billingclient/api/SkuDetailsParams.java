/*
 * Stand-in for the Google Play Billing Library 2.x (com.android.billingclient.api), which no
 * registry here serves. There is no Play Store to talk to, so it answers as a device without the
 * billing service: connecting reports BILLING_UNAVAILABLE and nothing is ever owned. Only a test
 * may make it answer otherwise, through BillingClient.setTestPurchases.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class SkuDetailsParams {

    private final List<String> skusList;

    private SkuDetailsParams(List<String> skusList) {
        this.skusList = skusList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    List<String> getSkusList() {
        return skusList;
    }

    public static final class Builder {

        private List<String> skusList = new ArrayList<>();

        private Builder() {
        }

        public Builder setSkusList(List<String> skusList) {
            this.skusList = new ArrayList<>(skusList);
            return this;
        }

        public Builder setType(String type) {
            // Drops the type; the library's params keep it.
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(skusList);
        }
    }
}
