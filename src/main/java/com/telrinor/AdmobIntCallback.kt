/*
 * Interstitial ad callback that does nothing when the ad closes and only logs failures.
 */
package com.telrinor

import android.util.Log
import com.telrinor.util.AdmobHelper

class AdmobIntCallback : AdmobHelper.InterstitialCallback {
    override fun onCloseAdCallback() {
    }

    override fun onFailedCallback(error: String) {
        Log.e("MainActivity", "Interstitial ad error: $error")
    }
}
