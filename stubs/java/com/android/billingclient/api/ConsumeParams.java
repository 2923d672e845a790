/*
 * Stand-in for the Google Play Billing Library 2.x (com.android.billingclient.api), which no
 * registry here serves. There is no Play Store to talk to, so it answers as a device without the
 * billing service: connecting reports BILLING_UNAVAILABLE and nothing is ever owned. Only a test
 * may make it answer otherwise, through BillingClient.setTestPurchases.
 */
package com.android.billingclient.api;

public final class ConsumeParams {

    private final String purchaseToken;

    private ConsumeParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getPurchaseToken() {
        return purchaseToken;
    }

    public static final class Builder {

        private String purchaseToken;

        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            // Drops the payload; the library's params keep it.
            return this;
        }

        public ConsumeParams build() {
            return new ConsumeParams(purchaseToken);
        }
    }
}
