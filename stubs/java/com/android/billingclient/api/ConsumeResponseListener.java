/*
 * Stand-in for the Google Play Billing Library 2.x (com.android.billingclient.api), which no
 * registry here serves. There is no Play Store to talk to, so it answers as a device without the
 * billing service: connecting reports BILLING_UNAVAILABLE and nothing is ever owned. Only a test
 * may make it answer otherwise, through BillingClient.setTestPurchases.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
