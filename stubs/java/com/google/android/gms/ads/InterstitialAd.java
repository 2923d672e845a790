/*
 * Stand-in for the Google Mobile Ads SDK (pre-20 API, com.google.android.gms.ads), which no registry
 * here serves: there is no ad service, so it behaves as the SDK does on a device that gets no ads.
 * Initialising succeeds, every load reports a failure, nothing is shown and no reward is earned.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {

    private String adUnitId;
    private AdListener adListener;
    private boolean loading;

    public InterstitialAd(Context context) {
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Reports ERROR_CODE_NO_FILL to the listener once the main thread gets to it. */
    public void loadAd(AdRequest request) {
        // Unlike the SDK, this throws no IllegalStateException when no unit ID is set.
        loading = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            loading = false;
            if (adListener != null) adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public boolean isLoading() {
        return loading;
    }

    /** Never loaded, so there is nothing to show. */
    public void show() {
    }
}
