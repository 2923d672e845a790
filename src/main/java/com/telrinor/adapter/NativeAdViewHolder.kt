/*
 * Holds one RecyclerView row for a Google Mobile Ads unified native ad. The constructor finds the
 * UnifiedNativeAdView and registers its asset views once. Later calls to bind fill those views
 * from an ad, or hide the whole ad view when the ad is null. setNativeAd is called last in bind,
 * after the assets are filled.
 */
package com.telrinor.adapter

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telrinor.R
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView

class NativeAdViewHolder(
        itemView: View
) : RecyclerView.ViewHolder(itemView) {


    private var progressBar: ProgressBar? = null
    private var adView: UnifiedNativeAdView? = null

    init {
        progressBar = itemView.findViewById(R.id.progressBarAd)
        // The cast is not nullable, so the layout must contain ad_view as a UnifiedNativeAdView,
        // or the constructor throws.
        adView = itemView.findViewById<View>(R.id.ad_view) as UnifiedNativeAdView

        // The asset views are registered once per holder, so bind only has to write content into
        // them.
        adView?.also { unifiedNativeAdView ->

            unifiedNativeAdView.mediaView = unifiedNativeAdView.findViewById(R.id.ad_media)
            unifiedNativeAdView.headlineView = unifiedNativeAdView.findViewById(R.id.ad_headline)
            unifiedNativeAdView.bodyView = unifiedNativeAdView.findViewById(R.id.ad_body)
            unifiedNativeAdView.callToActionView = unifiedNativeAdView.findViewById(R.id.ad_call_to_action)
            unifiedNativeAdView.iconView = unifiedNativeAdView.findViewById(R.id.ad_icon)
            unifiedNativeAdView.priceView = unifiedNativeAdView.findViewById(R.id.ad_price)
            unifiedNativeAdView.starRatingView = unifiedNativeAdView.findViewById(R.id.ad_stars)
            unifiedNativeAdView.storeView = unifiedNativeAdView.findViewById(R.id.ad_store)
            unifiedNativeAdView.advertiserView = unifiedNativeAdView.findViewById(R.id.ad_advertiser)

        }

    }

    fun bind(nativeAd: UnifiedNativeAd?) {

        adView?.apply {
            nativeAd?.let {
                // The view is shown again because a holder reused after a null ad was left GONE.
                visibility = View.VISIBLE

                (headlineView as TextView).text = nativeAd.headline
                (bodyView as TextView).text = nativeAd.body
                (callToActionView as Button).text = nativeAd.callToAction

                val icon = nativeAd.icon

                // A missing optional asset is made INVISIBLE, so it keeps its space and the layout
                // does not shift. A present one is set back to VISIBLE because holders are reused.
                if (icon == null) {
                    iconView?.visibility = View.INVISIBLE
                } else {
                    (iconView as ImageView?)?.apply {
                        setImageDrawable(icon.drawable)
                        iconView.visibility = View.VISIBLE
                    }
                }

                val price = nativeAd.price

                if (price == null) {
                    priceView?.visibility = View.INVISIBLE
                } else {
                    (priceView as TextView?)?.apply {
                        text = price
                        priceView.visibility = View.VISIBLE
                    }
                }

                val store = nativeAd.store

                if (store == null) {
                    storeView?.visibility = View.INVISIBLE
                } else {
                    (storeView as TextView?)?.apply {
                        text = store
                        storeView.visibility = View.VISIBLE
                    }
                }

                val starRating = nativeAd.starRating

                if (starRating == null) {
                    starRatingView?.visibility = View.INVISIBLE
                } else {
                    (starRatingView as RatingBar?)?.apply {
                        // RatingBar takes a float, so the ad's star rating is converted from
                        // Double.
                        rating = starRating.toFloat()
                        starRatingView.visibility = View.VISIBLE
                    }
                }

                val advertiser = nativeAd.advertiser

                if (advertiser == null) {
                    advertiserView?.visibility = View.INVISIBLE
                } else {
                    (advertiserView as TextView?)?.apply {
                        text = advertiser
                        advertiserView.visibility = View.VISIBLE
                    }
                }

                // Links the ad to the view, which now holds its filled asset views.
                setNativeAd(nativeAd)


            } ?: kotlin.run {
                // A null ad hides the whole ad view with GONE, so it takes up no space in the row.
                visibility = View.GONE
            }
        }
    }
}
