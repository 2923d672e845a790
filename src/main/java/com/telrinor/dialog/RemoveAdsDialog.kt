/*
 * Shows a dialog with two checkable options, a subscription and a rewarded video ad, and passes
 * both choices to a listener when OK is pressed. The dialog is built from a layout in
 * onCreateDialog, and its views are looked up again in onStart, so the checkbox fields stay null
 * until the first start. The OK callback reads each checkbox with false as the fallback. The
 * rewarded-ad option is enabled only when AdmobHelper reports an ad is ready, and tapping either
 * button row toggles its checkbox.
 */
package com.telrinor.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import com.telrinor.R
import com.telrinor.util.AdmobHelper

class RemoveAdsDialog : BaseDialogFragment() {

    /**
     * Receives the two choices when OK is pressed; while it is null, OK only closes the dialog.
     */
    private var mListener: OnClickListener? = null

    private var cbSubChecked: CheckBox? = null
    private  var cbRewardedAdChecked: CheckBox? = null
    private var btnBuySub: View? = null
    private var btnWatchVideoAd: View? = null

    interface OnClickListener {
        fun onSubmit(removeAds: Boolean, watchVideoAd: Boolean)
    }

    fun setListener(listener: OnClickListener) {
        mListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without a context this falls back to the base class dialog, which has none of the
        // buttons or handlers set up here.
        return  context?.let {
            val dialog = AlertDialog.Builder(it)
                .setView(R.layout.dialog_remove_ads)
                .setPositiveButton(R.string.ok) { _, _ ->
                    mListener?.onSubmit(cbSubChecked?.isChecked ?: false, cbRewardedAdChecked?.isChecked ?: false)
                }
                .setNegativeButton(R.string.cancel) { dialog, _ -> }
                .create()
            setStyle(STYLE_NO_TITLE, 0)
            dialog
        } ?: super.onCreateDialog(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // Done on every start, after the dialog's content exists, so each field points at the
        // current dialog's views.
        btnBuySub = dialog?.findViewById(R.id.btnBuySubscription)
        btnWatchVideoAd = dialog?.findViewById(R.id.btnRewardedAd)
        cbSubChecked = dialog?.findViewById(R.id.cbSubscriptionChecked)
        cbRewardedAdChecked = dialog?.findViewById(R.id.cbRewardedAdChecked)
        // A missing context or a null helper counts as no ad available, which disables both the
        // button and its checkbox.
        val isRewardedAdAvailable = context?.let { AdmobHelper.getInstance(it)?.isRewardedAdAvailable(it) } ?: false
        btnWatchVideoAd?.isEnabled = isRewardedAdAvailable
        cbRewardedAdChecked?.isEnabled = isRewardedAdAvailable
        // A missing checkbox is read as unchecked, so the first tap checks it.
        btnBuySub?.setOnClickListener { cbSubChecked?.isChecked = !(cbSubChecked?.isChecked ?: false) }
        btnWatchVideoAd?.setOnClickListener { cbRewardedAdChecked?.isChecked = !(cbRewardedAdChecked?.isChecked ?: false) }
    }

    companion object {
        fun getInstance(listener: OnClickListener): RemoveAdsDialog {
            val dialog = RemoveAdsDialog()
            dialog.setListener(listener)
            return dialog
        }
    }
}
