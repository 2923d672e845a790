/*
 * Shows an exit-confirmation dialog that also carries a native ad. onCreateView inflates the
 * layout, wires the Yes/No buttons and registers the ad's asset views on the UnifiedNativeAdView,
 * which stays hidden while a progress bar shows. onStart sizes the window and starts an ad load.
 * When an ad arrives it replaces and destroys any held ad, bind fills the asset views and the
 * progress bar is hidden; on failure both the progress bar and the ad view are hidden. bind
 * depends on onCreateView having run first, and onDestroy releases whatever ad is still held.
 */
package com.telrinor.dialog

import android.graphics.Rect
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton

import com.telrinor.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView

/**
 * Built through getInstance with no arguments; all state lives in the view fields and the held ad
 * below.
 */
class ExitDialog : BaseDialogFragment() {
    private var mBannerView: FrameLayout? = null
    private var adView: UnifiedNativeAdView? = null
    private var adProgress: ProgressBar? = null
    /**
     * The ad currently bound to adView, kept so it can be destroyed when a newer ad replaces it or
     * when the fragment is destroyed.
     */
    private var mNativeAd: UnifiedNativeAd? = null
    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.dialog_exit, container, false)

        adProgress = view.findViewById(R.id.ad_progress)

        val btnYes = view.findViewById<AppCompatButton>(R.id.btnYes)
        val btnNo = view.findViewById<AppCompatButton>(R.id.btnNo)
        btnYes?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Yes ends the whole task: finishAffinity on API 17–20, finishAndRemoveTask on 21
                // and up; below 17 neither branch runs and only the dialog is dismissed.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    activity?.finishAffinity() //will work on android API level between 17 to 20
                } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    activity?.finishAndRemoveTask() //will work on android API level 21+
                }
                dialog?.dismiss()
            }
        })
        // No only closes the dialog and leaves the activity running.
        btnNo?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dialog?.dismiss()
            }
        })
        mBannerView = view.findViewById(R.id.adBannerContainer)
        setStyle(STYLE_NO_TITLE, 0)
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // This is a hard cast, so the layout must contain R.id.ad_view as a UnifiedNativeAdView or
        // the cast throws.
        adView = view.findViewById<View>(R.id.ad_view) as UnifiedNativeAdView
        // Each asset view is registered here so setNativeAd in bind can map ad assets to them, and
        // bind's hard casts expect these ids to exist; the ad view starts GONE and is shown only
        // once an ad is bound.
        adView?.apply {
            mediaView = findViewById<MediaView>(R.id.ad_media)
            headlineView = findViewById(R.id.ad_headline)
            bodyView = findViewById(R.id.ad_body)
            callToActionView = findViewById(R.id.ad_call_to_action)
            iconView = findViewById(R.id.ad_icon)
            priceView = findViewById(R.id.ad_price)
            starRatingView = findViewById(R.id.ad_stars)
            storeView = findViewById(R.id.ad_store)
            advertiserView = findViewById(R.id.ad_advertiser)
            visibility = View.GONE

        }
        adProgress?.visibility = View.VISIBLE
        return view
    }

    override fun onStart() {
        super.onStart()
        val width = dialogWidth
        val height = dialogHeight
        // Width comes from dialogWidth (360 dp capped to the screen), and height wraps content.
        dialog?.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Runs on every start, so returning to the dialog requests a fresh ad.
        showNativeAd()
    }

    override fun onDestroy() {
        // Releases the held ad's resources before the fragment goes away.
        mNativeAd?.destroy()
        mNativeAd = null
        super.onDestroy()
    }

    private fun showNativeAd() {
        // No request is made while the fragment has no activity.
        activity?.let {
            val adId = it.getString(R.string.native_ad_id)

            val nativeAdUnit = AdLoader.Builder(it, adId)
            nativeAdUnit.forUnifiedNativeAd { unifiedNativeAd ->
                // The ad of an earlier start is destroyed as the new one replaces it.
                mNativeAd?.destroy()
                mNativeAd = unifiedNativeAd
                bind(unifiedNativeAd)
                adProgress?.visibility = View.GONE
            }
            // On failure nothing is bound, so both the spinner and the empty ad view are hidden.
            nativeAdUnit.withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(errorCode: Int) {
                    Log.e("ExitDialog", "Native ad failed to load: $errorCode")

                    adProgress?.visibility = View.GONE
                    adView?.visibility = View.GONE
                }
            })
            nativeAdUnit.build()
                    .loadAd(AdRequest.Builder().build())
        }
    }

    /**
     * Converts 360 dp to pixels and caps it at the display width, e.g. density 3.0 gives 1080 px,
     * which on a 720 px wide display becomes 720.
     */
    private val dialogWidth: Int
        get() {
            val dialog = dialog
            val window = dialog?.window
            val wm = window?.windowManager
            val display = if (dialog == null || window == null || wm == null) null else wm.defaultDisplay
            val outMetrics = DisplayMetrics()
            display?.getMetrics(outMetrics)
            val density = outMetrics.density
            var dialogWidth = (360 * density).toInt()
            val out = Rect()
            display?.getRectSize(out)
            dialogWidth = dialogWidth.coerceAtMost(out.width())
            return dialogWidth
        }

    /**
     * Same steps as dialogWidth but with 480 dp, capped at the display height; e.g. density 2.0
     * gives 960 px.
     */
    private val dialogHeight: Int
        get() {
            val dialog = dialog
            val window = dialog?.window
            val wm = window?.windowManager
            val display = if (dialog == null || window == null || wm == null) null else wm.defaultDisplay
            val outMetrics = DisplayMetrics()
            display?.getMetrics(outMetrics)
            val density = outMetrics.density
            var dialogHeight = (480 * density).toInt()
            val out = Rect()
            display?.getRectSize(out)
            dialogHeight = dialogHeight.coerceAtMost(out.height())
            return dialogHeight
        }

    /**
     * Ad width in dp: the banner container's pixel width divided by density, or, if the container
     * is missing or not yet measured (width 0), dialogWidth minus 32 dp; e.g. density 2.0 and
     * dialogWidth 720 give 720 − 64 = 656 px, so 328 dp.
     */
    private val bannerWidth: Int
        get() {
            val dialog = dialog
            val window = dialog?.window
            val wm = window?.windowManager
            val display = if (dialog == null || window == null || wm == null) null else wm.defaultDisplay
            val outMetrics = DisplayMetrics()
            display?.getMetrics(outMetrics)
            val density = outMetrics.density
            var adWidthPixels = mBannerView?.width?.toFloat()
            if (adWidthPixels == null || adWidthPixels == 0f) {
                adWidthPixels = dialogWidth - 32 * density
            }
            return (adWidthPixels / density).toInt()
        }

    /**
     * A null ad hides the ad view and returns. Headline, body and call-to-action are hard-cast to
     * TextView, TextView and Button, so those views must exist with those types; optional assets
     * are handled one by one below.
     */
    fun bind(nativeAd: UnifiedNativeAd?) {
        val isVisible = nativeAd != null
        adView?.visibility = if (isVisible) View.VISIBLE else View.GONE
        if (!isVisible) return
        (adView?.headlineView as TextView).text = nativeAd!!.headline
        (adView?.bodyView as TextView).text = nativeAd.body
        (adView?.callToActionView as Button).text = nativeAd.callToAction
        val icon = nativeAd.icon
        if (icon == null) {
            // Missing optional assets use INVISIBLE, not GONE, so they keep their space and the
            // layout does not shift.
            adView?.iconView?.visibility = View.INVISIBLE
        } else {
            adView?.iconView?.visibility = View.VISIBLE
            (adView?.iconView as ImageView?)?.setImageDrawable(icon.drawable)
        }
        val price = nativeAd.price
        if (price == null) {
            adView?.priceView?.visibility = View.INVISIBLE
        } else {
            adView?.priceView?.visibility = View.VISIBLE
            (adView?.priceView as TextView?)?.text = price
        }
        val store = nativeAd.store
        if (store == null) {
            adView?.storeView?.visibility = View.INVISIBLE
        } else {
            adView?.storeView?.visibility = View.VISIBLE
            (adView?.storeView as TextView?)?.text = store
        }
        val starRating = nativeAd.starRating
        if (starRating == null) {
            adView?.starRatingView?.visibility = View.INVISIBLE
        } else {
            (adView?.starRatingView as RatingBar?)?.rating = starRating.toFloat()
            adView?.starRatingView?.visibility = View.VISIBLE
        }
        val advertiser = nativeAd.advertiser
        if (advertiser == null) {
            adView?.advertiserView?.visibility = View.INVISIBLE
        } else {
            adView?.advertiserView?.visibility = View.VISIBLE
            (adView?.advertiserView as TextView?)?.text = advertiser
        }

        // Hands the ad to the view so the SDK ties it to the registered asset views for
        // impressions and clicks.
        adView?.setNativeAd(nativeAd)
    }

    companion object {
        fun getInstance(): ExitDialog {
            return ExitDialog()
        }
    }
}
