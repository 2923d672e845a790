/*
 * Splash screen that sets up ads, the database and billing, shows a logo decoded off the UI
 * thread, and then decides how to reach MainActivity. Each resume first offers the battery
 * optimisation dialog once; when no dialog shows, the first pass requests an interstitial and
 * later passes go straight on. The ad callback, registered only between onStart and onStop,
 * finishes this screen and opens MainActivity when the ad closes or fails.
 */
package com.telrinor

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.telrinor.database.DBHelper
import com.telrinor.util.AdmobHelper
import com.telrinor.util.BatteryOptimizationUtil
import com.telrinor.util.ImageUtil
import com.telrinor.util.PlayBillingClient
import com.google.android.gms.ads.MobileAds

class LaunchActivity: AppCompatActivity() {

    private var adHelper: AdmobHelper? = null
    /**
     * Set once the dialog has been shown, so later resumes, such as after it closes, skip it.
     */
    private var batteryDialogWasShown = false
    /**
     * Set before the ad is requested; a later resume opens MainActivity after 1 ms instead of
     * asking again.
     */
    private var adWasRequested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
        setContentView(R.layout.activity_launch)
        val logoView: ImageView? = findViewById(R.id.ivLaunchLogo)
        val thread = Thread {
            // The bitmap is decoded at a sampled 120 by 120 size on a worker thread, and only the
            // finished image is set on the UI thread.
            val dImage = ImageUtil.decodeSampledBitmapFromResource(resources, R.drawable.help_ticket_software, 120, 120)
            runOnUiThread {
                logoView?.setImageBitmap(dImage)
            }
        }
        thread.start()
    }

    override fun onResume() {
        super.onResume()
        showBatteryDialog()
    }

    override fun onStart() {
        super.onStart()
        adHelper?.addInterstitialCallback(mIntListener)
    }

    override fun onStop() {
        adHelper?.removeInterstitialCallback(mIntListener)
        super.onStop()
    }

    private fun showBatteryDialog() {
        if (!batteryDialogWasShown){
            val dlg = BatteryOptimizationUtil.getBatteryOptimizationDialog(this)
            // Show optimization dialog
            dlg?.let {
                batteryDialogWasShown = true
                it.show()
            } ?: run {
                if (!adWasRequested) showAd() else showMainScreenIn(1L)
            }
        } else {
            if (!adWasRequested) showAd() else showMainScreenIn(1L)
        }
    }

    private fun showMainScreenIn(ms: Long) {
        Handler().postDelayed({
            finish()
            MainActivity.startActivity(this)
        }, ms)
    }

    private fun init() {
        // Each setup step has its own try so one failure still lets the others run; a failed ad
        // setup leaves adHelper null, so its calls are skipped.
        try {
            MobileAds.initialize(this, getString(R.string.admob_app_id))
            adHelper = AdmobHelper.getInstance(this)
        } catch (tw: Exception) {
            tw.printStackTrace()
        }

        try { DBHelper.getInstance(this) } catch (e: Exception) { e.printStackTrace() }

        try { PlayBillingClient.getInstance(application) } catch (e: Exception) { e.printStackTrace() }
    }

    private fun showAd() {
        adWasRequested = true
        Handler().postDelayed({
            adHelper?.showInterstitialAd(this)
        }, 300L)
    }

    private val mIntListener = object : AdmobHelper.InterstitialCallback {
        override fun onFailedCallback(error: String) {
            Log.e("SettingsActivity", "Interstitial ad error: $error")
            closeActivityAfterAd()
        }

        override fun onCloseAdCallback() {
            finish()
            MainActivity.startActivity(this@LaunchActivity)
        }
    }

    private fun closeActivityAfterAd() { showMainScreenIn(150L) }
}
