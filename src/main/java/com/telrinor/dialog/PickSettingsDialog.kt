/*
 * Shows a single-choice list dialog over a list of strings and reports the chosen position to a
 * listener. In normal mode, OK reports the checked position right away, if a row is checked. In
 * font mode each entry is used as a font family name, rows show a numbered style label in that
 * typeface, and the listener is called from onDismiss with selectedIndex. That value is set only
 * by OK, so cancel or back reports -1. Title, mode and the checked row are saved in the Bundle;
 * the list and the listener are held only in fields.
 */
package com.telrinor.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.telrinor.R

class PickSettingsDialog : BaseDialogFragment() {

    interface OnClickListener {
        fun onSubmit(position: Int)
    }

    private val mAdapter = SettingsAdapter()
    private var mTitle: String? = null
    private var mData: ArrayList<String>? = null
    private var mList: RecyclerView? = null
    private var mListener: OnClickListener? = null
    /**
     * Switches both how rows are drawn and when the listener is called.
     */
    private var isFonts: Boolean = false
    /**
     * The value font mode reports on dismiss; stays -1 unless OK copied the checked row into it.
     */
    private var selectedIndex: Int = -1

    fun setListener(listener: OnClickListener) {
        mListener = listener
    }

    /**
     * The adapter reads mData directly on every count and bind, so rows come from whichever list
     * was set last.
     */
    fun setData(array: ArrayList<String>) {
        mData = array
    }

    companion object {
        fun getInstance(listener: OnClickListener, title: String, array: ArrayList<String>,
                        isFonts: Boolean): PickSettingsDialog {
            val dialog = PickSettingsDialog()
            dialog.mListener = listener
            dialog.mTitle = title
            dialog.mData = array
            dialog.isFonts = isFonts
            return dialog
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mTitle?.let {
            outState.putString("title", it)
        }

        outState.putBoolean("isFonts", isFonts)
        // The checked row, even if OK was never pressed.
        outState.putInt("selection", mAdapter.selectedItemIndex)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        context?.let {

            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey("title")) {
                    mTitle = savedInstanceState.getString("title")
                }
                if (savedInstanceState.containsKey("isFonts")) {
                    isFonts = savedInstanceState.getBoolean("isFonts")
                }
                if (savedInstanceState.containsKey("selection")) {
                    // Restored straight into the field without notify, since the list binds only
                    // after onStart. It is the tapped row, not yet confirmed with OK, so it does not
                    // go into selectedIndex, which font mode reports on dismiss.
                    mAdapter.selectedItemIndex = savedInstanceState.getInt("selection")
                }
            }

            return AlertDialog.Builder(it)
                    .setTitle(mTitle)
                    .setView(R.layout.dialog_settings_picker)
                    .setPositiveButton(R.string.ok) { dialog, id ->
                        if (isFonts) {
                            selectedIndex = mAdapter.selectedItemIndex
                        } else {
                            // Non-null only when a list is set and a row is checked.
                            if (mAdapter.selectedSetting != null) {
                                mListener?.onSubmit(mAdapter.selectedItemIndex)
                            }
                        }
                    }
                    .setNegativeButton(R.string.cancel) { dialog, id -> }
                    .create()
        }
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        // onDismiss runs for OK, cancel and back alike, so in font mode the listener is always
        // called, with -1 unless OK stored a row.
        if (isFonts) {
            mListener?.onSubmit(selectedIndex)
        }
    }

    override fun onStart() {
        super.onStart()

        mList = dialog?.findViewById(R.id.list)
        mList?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        mList?.adapter = mAdapter
    }

    fun setSelectedItem(position: Int) {
        // Written without notify, so the check mark shows when the rows next bind.
        mAdapter.selectedItemIndex = position
    }

    inner class SettingsAdapter : RecyclerView.Adapter<SettingsAdapter.ViewHolder>() {

        var selectedItemIndex: Int = -1

        val selectedSetting: String?
            get() {
                return if (mData != null && selectedItemIndex > -1) {
                    mData?.get(selectedItemIndex)
                } else null
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = layoutInflater.inflate(R.layout.setting_item, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return mData?.size ?: 0
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // With no list set, no row is bound.
            val settingName = mData?.let { it[holder.adapterPosition] }
            settingName?.let {
                holder.bind(it)
            }
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            var rbSetting: AppCompatCheckedTextView? = null

            init {
                rbSetting = itemView.findViewById<AppCompatCheckedTextView>(R.id.rbSetting)
                // A tap only moves the check mark; the old row is rebound unchecked and this one
                // is checked directly.
                rbSetting?.setOnClickListener(View.OnClickListener {
                    if (selectedItemIndex > -1) {
                        notifyItemChanged(selectedItemIndex)
                    }
                    selectedItemIndex = adapterPosition
                    rbSetting?.isChecked = true
                })
            }

            fun bind(setting: String) {

                rbSetting?.let {
                    // Recomputed on each bind because holders are reused.
                    it.isChecked = adapterPosition == selectedItemIndex
                }

                if (isFonts) {
                    mData?.let {
                        // The entry is passed as a family name, and the typeface is applied only
                        // if create returns one.
                        val font = Typeface.create(it[adapterPosition], Typeface.NORMAL)
                        font?.let {
                            rbSetting?.typeface = it
                        }
                    }
                    // The label is the style string plus the 1-based position, so position 2 shows
                    // that string followed by 3.
                    rbSetting?.text = getString(R.string.style) + " " + (adapterPosition + 1)
                } else {
                    rbSetting?.text = setting
                }
            }
        }
    }
}
