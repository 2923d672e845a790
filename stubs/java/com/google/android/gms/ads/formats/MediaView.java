/*
 * Stand-in for the Google Mobile Ads SDK (pre-20 API, com.google.android.gms.ads), which no registry
 * here serves: there is no ad service, so it behaves as the SDK does on a device that gets no ads.
 * Initialising succeeds, every load reports a failure, nothing is shown and no reward is earned.
 */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The slot for a native ad's main image or video; it stays empty. */
public class MediaView extends FrameLayout {

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
