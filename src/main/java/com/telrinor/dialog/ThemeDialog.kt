/*
 * Lets the user choose a black or a white theme with two radio buttons and saves the choice
 * through CustomizationHelper. onCreateDialog builds the AlertDialog from the dialog_theme layout.
 * The buttons are only looked up in onStart, once the dialog's views exist. The OK handler reads
 * them through the shared fields, so it depends on onStart having run. onStart also preselects the
 * stored theme and sets the window width.
 */
package com.telrinor.dialog

import android.app.Dialog
import android.graphics.Rect
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Window
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.fragment.app.DialogFragment

import com.telrinor.R
import com.telrinor.util.CustomizationHelper

class ThemeDialog : DialogFragment() {

    private var rbWhite:AppCompatRadioButton? = null
    private var rbBlack:AppCompatRadioButton? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
            context?.let { ctx ->
                val dialog = AlertDialog.Builder(ctx).setTitle("")
                        .setView(R.layout.dialog_theme)
                        .setPositiveButton(R.string.ok, { dialog, which ->
                            // 0 = black theme, 1 = white theme
                            if(rbBlack?.isChecked ?: false){
                                CustomizationHelper.setTheme(0, activity)
                            }
                            else if(rbWhite?.isChecked ?: false) {
                                CustomizationHelper.setTheme(1, activity)
                            }
                        })
                        .setNegativeButton(R.string.cancel, { dialog, which -> })
                        .create()

                setStyle(STYLE_NO_TITLE, 0)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

                dialog
            } ?: super.onCreateDialog(savedInstanceState)

    override fun onStart() {
        super.onStart()
        rbBlack = dialog?.findViewById(R.id.rb_theme_black)
        rbWhite = dialog?.findViewById(R.id.rb_theme_white)

        val theme = CustomizationHelper.getTheme(activity)
        // A stored theme other than 0 or 1 leaves both buttons unchecked.
        rbBlack?.isChecked = theme == 0
        rbWhite?.isChecked = theme == 1

        // Each listener unchecks the other button when its own button is checked after the click,
        // so at most one stays selected.
        rbBlack?.setOnClickListener {
            if (rbBlack?.isChecked ?: false) {
                rbBlack?.isChecked = true
                rbWhite?.isChecked = false
            }
        }
        rbWhite?.setOnClickListener {
            if (rbWhite?.isChecked ?: false) {
                rbWhite?.isChecked = true
                rbBlack?.isChecked = false
            }
        }

        val width = getDialogWidth()
        dialog?.window?.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    private fun getDialogWidth(): Int {
        // If the window or display is unavailable, outMetrics keeps a density of 0 and
        // displayWidth stays an empty Rect, so the method returns 0.
        val display = dialog?.window?.windowManager?.defaultDisplay
        val outMetrics = DisplayMetrics()
        display?.getMetrics(outMetrics)

        val density = outMetrics.density
        // 240 dp in pixels, e.g. 480 px at density 2.0, capped at the screen width.
        var dialogWidth = (240 * density).toInt()
        val displayWidth = Rect()
        display?.getRectSize(displayWidth)
        return Math.min(dialogWidth, displayWidth.width())
    }

    companion object {

        fun getInstance(): ThemeDialog {
            return ThemeDialog()
        }
    }

}
