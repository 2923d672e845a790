/*
 * Stand-in for the Google Mobile Ads SDK (pre-20 API, com.google.android.gms.ads), which no registry
 * here serves: there is no ad service, so it behaves as the SDK does on a device that gets no ads.
 * Initialising succeeds, every load reports a failure, nothing is shown and no reward is earned.
 */
package com.google.android.gms.ads.formats;

/** A loaded native ad and its assets. No load succeeds here, so no instance is ever made. */
public abstract class UnifiedNativeAd {

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract NativeAd.Image getIcon();

    public abstract String getPrice();

    public abstract String getStore();

    public abstract String getAdvertiser();

    public abstract Double getStarRating();

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    /** Releases the ad; nothing is held here. */
    public void destroy() {
    }
}
