/*
 * Stand-in for the Google Play Billing Library 2.x (com.android.billingclient.api), which no
 * registry here serves. There is no Play Store to talk to, so it answers as a device without the
 * billing service: connecting reports BILLING_UNAVAILABLE and nothing is ever owned. Only a test
 * may make it answer otherwise, through BillingClient.setTestPurchases.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Every answer is delivered later on the main thread, as the real service's replies are. */
public final class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";

        private FeatureType() {
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_ALREADY_OWNED = 7;

        private BillingResponseCode() {
        }
    }

    private static List<Purchase> testPurchases;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * For tests only. With a list (empty or not), every BillingClient acts as a connected billing
     * service that offers each product asked about, owns exactly these purchases and completes a
     * purchase flow by reporting them. With null, the default, the service is unavailable again.
     */
    public static void setTestPurchases(List<Purchase> purchases) {
        testPurchases = purchases == null ? null : new ArrayList<>(purchases);
    }

    /**
     * The context is ignored here; the library's client uses it to bind to the Play Store billing
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return connected && testPurchases != null;
    }

    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> {
            connected = testPurchases != null;
            if (connected) {
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            } else {
                listener.onBillingSetupFinished(new BillingResult(
                        BillingResponseCode.BILLING_UNAVAILABLE, "Billing service unavailable on device."));
            }
        });
    }

    public BillingResult isFeatureSupported(String feature) {
        return result();
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        BillingResult result = result();
        List<SkuDetails> details = new ArrayList<>();
        if (result.getResponseCode() == BillingResponseCode.OK) {
            for (int i = 0; i < params.getSkusList().size(); i++) details.add(new SkuDetails());
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(result, details));
    }

    /**
     * The type is ignored, so every test purchase is returned; the library returns only purchases
     * of that type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        BillingResult result = result();
        List<Purchase> owned = result.getResponseCode() == BillingResponseCode.OK
                ? new ArrayList<>(testPurchases) : Collections.emptyList();
        return new Purchase.PurchasesResult(result.getResponseCode(), owned);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = result();
        if (result.getResponseCode() == BillingResponseCode.OK) {
            List<Purchase> bought = new ArrayList<>(testPurchases);
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, bought));
        }
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener listener) {
        BillingResult result = result();
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    /**
     * Consuming leaves the purchase owned here, whereas the library's consume ends ownership so
     * later queries omit it.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        BillingResult result = result();
        mainHandler.post(() -> listener.onConsumeResponse(result, params.getPurchaseToken()));
    }

    private BillingResult result() {
        return isReady() ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected.");
    }

    public static final class Builder {

        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("A PurchasesUpdatedListener is required.");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Pending purchases must be enabled.");
            }
            return new BillingClient(listener);
        }
    }
}
