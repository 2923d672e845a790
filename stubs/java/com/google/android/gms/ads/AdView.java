/*
 * Stand-in for the Google Mobile Ads SDK (pre-20 API, com.google.android.gms.ads), which no registry
 * here serves: there is no ad service, so it behaves as the SDK does on a device that gets no ads.
 * Initialising succeeds, every load reports a failure, nothing is shown and no reward is earned.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A banner container that stays empty: loading asks nothing of any service. */
public class AdView extends FrameLayout {

    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        // Setting it twice is allowed here; the SDK throws IllegalStateException.
        this.adUnitId = adUnitId;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /** No ad is served, so the view keeps showing nothing. */
    public void loadAd(AdRequest request) {
    }

    /** Releases the banner; nothing is held here. */
    public void destroy() {
    }
}
