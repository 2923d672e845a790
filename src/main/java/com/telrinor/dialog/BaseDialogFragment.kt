/*
 * Marks every dialog fragment built on it as retained, so its instance and fields survive
 * configuration changes.
 */
package com.telrinor.dialog

import android.app.Dialog
import android.os.Bundle

import androidx.fragment.app.DialogFragment

open class BaseDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        retainInstance = true
        return super.onCreateDialog(savedInstanceState)
    }
}
