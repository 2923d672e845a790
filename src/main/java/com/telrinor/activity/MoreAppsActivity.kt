package com.telrinor.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import com.telrinor.R

/**
 * Opens the store's list of this publisher's apps and finishes; it shows no screen of its own, so
 * it needs no AppCompat theme (Theme.NoDisplay fits, since it finishes before onResume).
 */
class MoreAppsActivity : Activity() {

    companion object {
        const val TAG = "MoreAppsActivity"

        fun startActivity(context: Context) {
            val starter = Intent(context, MoreAppsActivity::class.java)
            context.startActivity(starter)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Encoded so spaces and other reserved characters in the publisher name stay inside the
        // query string.
        val publisher = Uri.encode(getString(R.string.more_apps_publisher))
        // The store app first; the web store when no store app is installed.
        if (!openStore("market://search?q=pub:$publisher")
                && !openStore("https://play.google.com/store/search?q=pub:$publisher&c=apps")) {
            Toast.makeText(applicationContext, R.string.settings_no_app, Toast.LENGTH_SHORT).show()
        }
        // Finishes in every case: after a store opened, or after the toast.
        finish()
    }

    /**
     * Returns false only when no activity can handle the URL. Any other exception from
     * startActivity is not caught here.
     */
    private fun openStore(url: String): Boolean {
        return try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            true
        } catch (e: ActivityNotFoundException) {
            Log.d(TAG, "no activity for $url")
            false
        }
    }
}
