package com.telrinor.util

import android.app.Activity
import android.content.Context
import android.util.Log

import com.telrinor.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/**
 * Single shared holder for banner, interstitial, rewarded and native ads. Ad instances are rebuilt
 * from CustomizationHelper preferences in setupAdmob and dropped when a subscription or an active
 * reward disables ads.
 */
class AdmobHelper private constructor(context: Context) {

    private var mBannerAd: AdView? = null
    private var mInterstitialAd: InterstitialAd? = null

    private var mRewardedAdCallback: RewardedAdCallback? = null
    private var mRewardedAd: RewardedAd? = null
    /**
     * Kept only between a rewarded request and its load result, because showing needs an Activity;
     * it is cleared in both load callbacks.
     */
    private var mRewardedAdActivityRequester: Activity? = null//needed to show ads

    /**
     * True while a show was asked for but the interstitial was not ready, so onAdLoaded knows to
     * show it as soon as loading ends.
     */
    private var mIntAdWasRequested = false
    private var mRewardedAdWasRequested = false
    private var mRewardedAdLoading = false

    private var mInterstitialCallbacks: ArrayList<InterstitialCallback> = ArrayList()
    private var mNativeAdsCallbacks: ArrayList<NativeAdsCallback> = ArrayList()
    private var mAdmobHelperCallbacks: ArrayList<AdmobHelperCallback> = ArrayList()

    private val mInnerInterstitialAdListener: AdListener = object : AdListener() {
        override fun onAdClosed() {
            Log.d(TAG, "InterstitialAd: onAdClosed")
            for (observer in mInterstitialCallbacks) observer.onCloseAdCallback()
            // Reloads right after closing so the next showInterstitialAd call can usually show at
            // once instead of waiting for a load.
            mInterstitialAd?.loadAd(getDefaultAdRequest())
        }

        override fun onAdLoaded() {
            Log.d(TAG, "InterstitialAd: onAdLoaded")
            // Shows only when a caller asked for it and someone is listening for the close or
            // failure result. A background preload just stays loaded.
            if (mIntAdWasRequested && mInterstitialCallbacks.isNotEmpty()) mInterstitialAd?.show()
            mIntAdWasRequested = false
        }

        override fun onAdFailedToLoad(errorCode: Int) {
            Log.e(TAG, "Interstitial ad failed to load: " + getUserFriendlyErrorMsg(errorCode))
            for (observer in mInterstitialCallbacks) {
                observer.onFailedCallback(getUserFriendlyErrorMsg(errorCode))
            }
            mIntAdWasRequested = false
        }
    }

    //region Interstitial ad
    /**
     * Shows Interstitial ad and in callbacks user is notified about success/error etc
     */
    fun showInterstitialAd(mContext: Context) {
        // Interstitials run only when no reward is active, the user has no subscription and the
        // interstitial is enabled. Otherwise observers get "Fullscreen ad is disabled".
        val checkSub = CustomizationHelper.getSubStatus(mContext) == false
        val adIsEnabled = CustomizationHelper.isInterstitialEnabled(mContext)
        if (!CustomizationHelper.isRewardActive(mContext) && checkSub && adIsEnabled) {
            // Set before any branch so a load started here is shown by onAdLoaded. Every branch
            // that reports a failure clears it again.
            mIntAdWasRequested = true
            if (null != mInterstitialAd) {
                if (mInterstitialAd!!.isLoaded) {
                    mInterstitialAd!!.show()
                    mIntAdWasRequested = false
                } else if (!mInterstitialAd!!.isLoading) {
                    if (!mInterstitialAd!!.isLoading) {
                        mInterstitialAd!!.loadAd(getDefaultAdRequest())
                    } else {
                        for (observer in mInterstitialCallbacks) {
                            observer.onFailedCallback("Cannot show fullscreen ad")
                        }
                        mIntAdWasRequested = false
                    }
                }
            } else {
                for (observer in mInterstitialCallbacks) {
                    observer.onFailedCallback("No fullscreen ad was setup")
                }
                mIntAdWasRequested = false
            }
        } else {
            for (observer in mInterstitialCallbacks) {
                observer.onFailedCallback("Fullscreen ad is disabled")
            }
            mIntAdWasRequested = false
        }
    }
    //endregion

    //region Rewarded ad

    /**
     * Shows Rewarded ad. You need to implement [RewardedAdCallback] to receive the result
     */
    fun showRewardedAd(activity: Activity, callback: RewardedAdCallback) {
        // Set first so the load callbacks treat the outcome as answering this request and report
        // it to this callback, including the failure path used just below.
        mRewardedAdWasRequested = true
        mRewardedAdCallback = callback
        if (!CustomizationHelper.getSubStatus(activity) && CustomizationHelper.isRewardActive(activity)) {
            // Reuses the load-failure path with code -1 so the request state is cleared in one
            // place. getUserFriendlyErrorMsg maps -1 to an empty string.
            mInnerRewardedAdLoadCallback.onRewardedAdFailedToLoad(-1)
        } else {
            if (null != mRewardedAd) {
                if (mRewardedAd!!.isLoaded) {
                    mRewardedAd!!.show(activity, mInnerRewardedAdCallback)
                    mRewardedAdWasRequested = false
                } else {
                    mRewardedAdActivityRequester = activity
                    // The ad is shown from onRewardedAdLoaded once the load finishes, using the
                    // stored activity. A load still running (the startup preload) is waited for,
                    // not replaced.
                    if (!mRewardedAdLoading) loadRewardedAd(activity)
                }
            } else {
                mRewardedAdActivityRequester = activity
                loadRewardedAd(activity)
            }
        }
    }

    /**
     * Rewarded ads are offered only while no reward is already active.
     */
    fun isRewardedAdAvailable(mContext: Context): Boolean {
        return !CustomizationHelper.isRewardActive(mContext)
    }

    private val mInnerRewardedAdLoadCallback: RewardedAdLoadCallback =
        object : RewardedAdLoadCallback() {
            override fun onRewardedAdFailedToLoad(errorCode: Int) {
                Log.e(
                    TAG,
                    "Failed to load rewarded ad: " + getUserFriendlyErrorMsg(errorCode)
                )
                mRewardedAdLoading = false
                if (mRewardedAdWasRequested) {
                    //on ad not loaded user can't receive any reward
                    //if mRewardedAdWasRequested = true
                    if (mRewardedAdCallback != null) {
                        mRewardedAdCallback?.onRewardedAdFailedToShow(errorCode)
                    }
                }
                // Load outcome settles the request either way, so the activity reference and flag
                // are dropped here. This avoids keeping the Activity alive.
                mRewardedAdActivityRequester = null
                mRewardedAdWasRequested = false
                mRewardedAdCallback = null
            }

            override fun onRewardedAdLoaded() {
                Log.d(TAG, "onRewardedAdLoaded")
                mRewardedAdLoading = false
                if (mRewardedAdWasRequested) {
                    if (mRewardedAdCallback != null && mRewardedAdActivityRequester != null) {
                        // Shown only if a caller is still waiting and the requesting activity is
                        // known. A plain preload from setupAdmob just leaves the ad loaded.
                        mRewardedAd?.show(mRewardedAdActivityRequester!!, mInnerRewardedAdCallback)
                    }
                }
                mRewardedAdActivityRequester = null
                mRewardedAdWasRequested = false
            }
        }

    private val mInnerRewardedAdCallback: RewardedAdCallback = object : RewardedAdCallback() {
        override fun onUserEarnedReward(item: RewardItem) {
            if (mRewardedAdCallback != null) mRewardedAdCallback?.onUserEarnedReward(item)
        }

        override fun onRewardedAdFailedToShow(errorCode: Int) {
            if (mRewardedAdCallback != null) {
                mRewardedAdCallback?.onRewardedAdFailedToShow(errorCode)
            }
            // After a failed show the caller's callback is dropped so later events from this ad
            // reach no one.
            mRewardedAdCallback = null
        }

        override fun onRewardedAdClosed() {
            if (mRewardedAdCallback != null) mRewardedAdCallback?.onRewardedAdClosed()
            // Closing ends the rewarded flow. The next showRewardedAd call must pass a new
            // callback.
            mRewardedAdCallback = null
        }

        override fun onRewardedAdOpened() {
            if (mRewardedAdCallback != null) mRewardedAdCallback?.onRewardedAdOpened()
        }
    }

    /**
     * Load rewarded ad
     */
    fun loadRewardedAd(mContext: Context) {
        // Each call replaces the previous rewarded instance with a new one. Results of every load
        // go to the same inner callback.
        mRewardedAd = RewardedAd(mContext, mContext.getString(R.string.rewarded_ad_id))
        mRewardedAdLoading = true
        mRewardedAd?.loadAd(getDefaultAdRequest(), mInnerRewardedAdLoadCallback)
    }

    //endregion

    //region Native ads
    private var mRequiredNativeAdsCount = 0
    private var mNativeAdLoader: AdLoader? = null
    private val mNativeAdsArray: ArrayList<UnifiedNativeAd> = ArrayList()

    /**
     * Requests more native ads. Will notify observers that ads were loaded. You need to subscribe
     * into [NativeAdsCallback] in order to receive updates
     */
    fun requestMoreNativeAds() {
        Log.d(TAG, "requestMoreNativeAds")
        // Each call asks for 5 more ads. Loading repeats one ad at a time in forUnifiedNativeAd
        // until the array size reaches this count; a chain still running takes the new count on.
        mRequiredNativeAdsCount += 5 //i'm using 5 native ads
        if (mNativeAdLoader?.isLoading != true) mNativeAdLoader?.loadAd(getDefaultAdRequest())
    }
    /**
     * Subscribes to interstitial callback. Can be useful if you need to show fullscreen ad
     * but you do not have reference to admob helper instance
     */
    fun addInterstitialCallback(callback: InterstitialCallback) {
        if (!mInterstitialCallbacks.contains(callback)) {
            mInterstitialCallbacks.add(callback)
        }
    }

    /**
     * Removes interstitial callback
     */
    fun removeInterstitialCallback(callback: InterstitialCallback) {
        if (mInterstitialCallbacks.contains(callback)) {
            mInterstitialCallbacks.remove(callback)
        }
    }

    /**
     * Adds native ads observer in order to receive updates when more/new ads were loaded
     */
    fun addNativeAdsObserver(callback: NativeAdsCallback) {
        if (!mNativeAdsCallbacks.contains(callback)) {
            mNativeAdsCallbacks.add(callback)
            // A new observer gets the current list right away, which may be empty, so it need not
            // wait for the next load.
            callback.onNativeAdsChanged(mNativeAdsArray)
        }
    }

    /**
     * Removes native ads observer
     */
    fun removeNativeAdsObserver(callback: NativeAdsCallback) {
        if (mNativeAdsCallbacks.contains(callback)) {
            mNativeAdsCallbacks.remove(callback)
        }
    }

    private fun loadNativeAds(mContext: Context) {
        Log.d(TAG, "loadNativeAds")
        mNativeAdLoader = AdLoader.Builder(
            mContext,
            mContext.getString(R.string.native_ad_id)
        )
            .forUnifiedNativeAd { unifiedNativeAd ->
                if (unifiedNativeAd != null) {
                    mNativeAdsArray.add(unifiedNativeAd)
                }
                // Observers are notified only when the array size reaches the required count
                // exactly. Otherwise one more ad is requested, so ads arrive in a chain of single
                // loads.
                if (mNativeAdsArray.size == mRequiredNativeAdsCount) {
                    Log.d(TAG, "Loaded all ads: " + mNativeAdsArray.size)
                    for (observer in mNativeAdsCallbacks) {
                        observer.onNativeAdsChanged(mNativeAdsArray)
                    }
                } else {
                    mNativeAdLoader?.loadAd(getDefaultAdRequest())
                }
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(errorCode: Int) {
                    Log.e(TAG,"Failed loading native ads: " + getUserFriendlyErrorMsg(errorCode))
                    // A failed load lowers the target by one, so the chain ends even when ads keep
                    // failing. For example, with a target of 6 and 4 loaded, two failures bring it
                    // to 4 and observers are notified. It is kept at 0 or above.
                    --mRequiredNativeAdsCount
                    if (mRequiredNativeAdsCount < 0) mRequiredNativeAdsCount = 0
                    // Uses >= because failures can push the target below the number already
                    // loaded.
                    if (mNativeAdsArray.size >= mRequiredNativeAdsCount) {
                        for (observer in mNativeAdsCallbacks) {
                            observer.onNativeAdsChanged(mNativeAdsArray)
                        }
                    } else {
                        mNativeAdLoader?.loadAd(getDefaultAdRequest())
                    }
                }
            })
            .withNativeAdOptions(NativeAdOptions.Builder().build())
            .build()

        //the initial load requires one more ad
        mRequiredNativeAdsCount++

        mNativeAdLoader?.loadAd(getDefaultAdRequest())
    }

    //endregion

    //TODO: subscribe to this callback and grab instance of AdView or call getBannerView() method
    /**
     * Adds admob helper observer in order to receive updates when admob instances are changed
     */
    fun addAdmobHelperCallback(callback: AdmobHelperCallback) {
        if (!mAdmobHelperCallbacks.contains(callback)) {
            mAdmobHelperCallbacks.add(callback)
        }
    }

    /**
     * Removes admob helper observer
     */
    fun removeAdmobHelperCallback(callback: AdmobHelperCallback) {
        if (mAdmobHelperCallbacks.contains(callback)) {
            mAdmobHelperCallbacks.remove(callback)
        }
    }

    /**
     * Returns Banner ad view. You have to pass desired available banner width in DP. Use this only
     * if you plan to fetch banner on demand and you can't do it by yourself with the AdView reference.
     * Ex: use whenever ads preferences change and you need to update banner on demand with the latest preferences.
     * Alternatively if you have AdView reference you can listen to [AdmobHelperCallback] since this
     * wrapper class will automatically destroy and create AdView instances if needed.
     * But if you are using only [getBannerView] method to fetch the banner, do not use this callback
     * because new banner instance will never be returned
     */

    fun getBannerView(bannerWidth: Int, mContext: Context): AdView? {
        //USER WILL PAY ADS DISABLING PREFERENCE (FREE VERSION):

        val isRewardActive = CustomizationHelper.isRewardActive(mContext)
        // Null means no banner unit id is set, which disables the banner like the preference does.
        val bannerId = CustomizationHelper.getBannerId(mContext)
        val isBannerEnabled = CustomizationHelper.isBannerEnabled(mContext)
        val subscriptionsStatus = CustomizationHelper.getSubStatus(mContext)
        if (subscriptionsStatus || isRewardActive) {
            //ads disabled by user
            if (null != mBannerAd) {
                mBannerAd?.destroy()
                mBannerAd = null
            }
        } else {
            if (bannerId == null || !isBannerEnabled) {
                //banner ad is disabled or has no ad unit id
                if (null != mBannerAd) {
                    mBannerAd?.destroy()
                    mBannerAd = null
                }
            } else {
                //no ads disabling is active
                //if banner ad view instance still not created
                //or banner ad unit id changed
                if (null == mBannerAd ||
                    mBannerAd!!.adUnitId != bannerId) {
                    // A replaced banner is destroyed, so it no longer holds its activity.
                    mBannerAd?.destroy()
                    mBannerAd = AdView(mContext)
                    mBannerAd?.adUnitId = bannerId

                    //setup/configure admob
                    //in order to use adaptive banner AdSize
                    //we need to pass the screen/view WIDTH
                    val adSize =
                        AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mContext,
                            bannerWidth
                        )
                    mBannerAd?.adSize = adSize
                }
            }
        }
        if (null != mBannerAd) {
            // Every call issues a new request, so repeated calls reload the same view.
            mBannerAd?.loadAd(getDefaultAdRequest())
        }
        return mBannerAd
    }

    /**
     * Updates admob instance with latest preferences/data. Ads may be disabled or enabled
     * based on user preferences. Admob instances may be changed.
     */
    fun updateAdmobPrefs(mContext: Context) {
        setupAdmob(mContext)
    }

    private fun setupAdmob(mContext: Context) {

        val isRewardActive = CustomizationHelper.isRewardActive(mContext)
        //FULLSCREEN AD:
        val interstitialAdId = CustomizationHelper.getInterstitialId(mContext)
        val isInterstitialEnabled = CustomizationHelper.isInterstitialEnabled(mContext)

        //USER WILL PAY ADS DISABLING PREFERENCE (FREE VERSION):
        val subscriptionsStatus = CustomizationHelper.getSubStatus(mContext)

        //notify of admob instance:
        for (observer in mAdmobHelperCallbacks) observer.onDestroyAdmobInstance()

        // A subscription or an active reward turns off every ad type at once. The native ad list
        // is left as it is.
        if (subscriptionsStatus || isRewardActive/*rewarded ads were watched*/) {
            //ads disabled by user
            mBannerAd?.destroy()
            mBannerAd = null
            mInterstitialAd = null
            mRewardedAd = null
        } else {
            if (interstitialAdId == null || !isInterstitialEnabled) {
                //interstitial ad is disabled or has no ad unit id
                if (null != mInterstitialAd) {
                    mInterstitialAd = null
                }
            } else {
                //no ads disabling is active
                //if Interstitial ad instance still not created
                //or interstitial ad unit id changed
                if (null == mInterstitialAd ||
                    mInterstitialAd!!.adUnitId != interstitialAdId
                ) {
                    // A new instance is built only when missing or when the unit id changed, so
                    // preference updates do not restart a loaded ad.
                    mInterstitialAd = InterstitialAd(mContext)
                    mInterstitialAd?.adUnitId = interstitialAdId
                    mInterstitialAd?.adListener =
                        mInnerInterstitialAdListener
                    // Preloads without showing, because mIntAdWasRequested is false unless
                    // showInterstitialAd asked for it.
                    mInterstitialAd?.loadAd(getDefaultAdRequest())
                }
            }
            //REWARDED AD:
            loadRewardedAd(mContext)

            //NATIVE AD:
            val nativeLoadingNow =
                null != mNativeAdLoader && mNativeAdLoader!!.isLoading
            //if we already have native ads don't repeat
            //the loading process
            if (mNativeAdsArray.isEmpty() && !nativeLoadingNow) loadNativeAds(mContext)
        }
        for (observer in mAdmobHelperCallbacks) observer.onCreateAdmobInstance()
    }

   private fun getDefaultAdRequest(): AdRequest {
        return AdRequest.Builder().build()
    }

    // CALLBACK INTERFACES
    interface NativeAdsCallback {
        fun onNativeAdsChanged(data: ArrayList<UnifiedNativeAd>)
    }

    interface AdmobHelperCallback {
        fun onCreateAdmobInstance()
        fun onDestroyAdmobInstance()
    }

    interface InterstitialCallback {
        fun onCloseAdCallback()
        fun onFailedCallback(error: String)
    }

    companion object {
        private var mInstance: AdmobHelper? = null
        /**
         * The first caller's context creates the instance and runs setupAdmob. Later contexts are
         * ignored here.
         */
        fun getInstance(context: Context): AdmobHelper? {
            if (null == mInstance) {
                mInstance = AdmobHelper(
                    context
                )
            }
            return mInstance
        }

        fun getUserFriendlyErrorMsg(errorCode: Int): String {
            return when (errorCode) {
                AdRequest.ERROR_CODE_INTERNAL_ERROR -> "Internal ad error"
                AdRequest.ERROR_CODE_INVALID_REQUEST -> "Invalid ad request"
                AdRequest.ERROR_CODE_NETWORK_ERROR -> "Check your internet connection"
                AdRequest.ERROR_CODE_NO_FILL -> "No ad was served"
                else -> ""
            }
        }

        private const val TAG = "AdmobHelper"
    }

    init {
        // Ads are set up and preloaded as soon as the instance is created.
        setupAdmob(context)
    }
}
