/*
 * Shows a dialog that asks for permission to draw over other apps and can open the system settings
 * screen for it. On API 23 and above, when the fragment has a context, it builds an AlertDialog
 * whose positive button launches the overlay-permission settings action for the package. On older
 * versions, or without a context, it falls back to the default DialogFragment dialog.
 */
package com.telrinor.dialog

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.telrinor.R

class SystemOverlayDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                context?.let { ctx ->
                    AlertDialog.Builder(ctx, 0)
                            .setTitle(R.string.app_name)
                            .setMessage("App needs permission to display over other apps to be able to show alarms")
                            .setPositiveButton("Open Settings") { _, _ ->
                                val intent = Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION")
                                intent.data = Uri.parse("package:com.telrinor")
                                // resolveActivity returns null when no installed activity handles
                                // this action. The check avoids the ActivityNotFoundException
                                // startActivity would throw and shows a toast asking for manual
                                // setup instead.
                                if (intent.resolveActivity(ctx.packageManager) != null) {
                                    startActivity(intent)
                                } else {
                                    Toast.makeText(ctx, "Please allow this permission in Settings manually", Toast.LENGTH_LONG).show()
                                }
                            }
                            .setNegativeButton("Cancel", { _, _ -> })
                            .create()
                } ?: super.onCreateDialog(savedInstanceState)
            } else {
                super.onCreateDialog(savedInstanceState)
            }
}
