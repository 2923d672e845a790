/*
 * Shows a dialog listing a bundled default sound followed by the device's ringtones and alarm
 * sounds, plays a preview of whichever row is tapped, and on OK passes the checked title and its
 * Uri to the listener. loadRingtones runs from onCreateDialog and fills two structures: mData, the
 * titles in display order, and mRingtonesMap, which maps each title to its Uri. It also picks the
 * row that starts checked. onStart attaches RingtonesAdapter to the dialog's list, and the adapter
 * reads mData for its rows and keeps the checked position. The checked position survives
 * recreation under the "selection" key, and onStop releases any preview player.
 */
package com.telrinor.dialog

import android.app.Dialog
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.telrinor.R
import com.telrinor.util.CustomizationHelper

class PickRingtoneDialog : BaseDialogFragment() {

    interface OnClickListener {
        fun onSubmit(uri: Uri, title: String)
    }

    private val mAdapter = RingtonesAdapter()
    private var mListRingtones: RecyclerView? = null
    /**
     * Titles in display order; a row's adapter position indexes this list. Each title also keys
     * mRingtonesMap, so a title appears here only once.
     */
    var mData = arrayListOf<String>()
    private var mListener: OnClickListener? = null
    /**
     * The preview player, or null when none is held.
     */
    private var mp: MediaPlayer? = null

    val mRingtonesMap = HashMap<String, Uri>()

    fun setListener(listener: OnClickListener) {
        mListener = listener
    }

    companion object {
        fun getInstance(listener: OnClickListener): PickRingtoneDialog {
            val dialog = PickRingtoneDialog()
            // The listener is kept only in this field; onSaveInstanceState does not store it.
            dialog.mListener = listener
            return dialog
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Lets a recreated dialog reopen with the same row checked, before any OK.
        outState.putInt("selection", mAdapter.selectedIndex)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        context?.let {
            val selection = if (savedInstanceState != null && savedInstanceState.containsKey("selection"))
                // -1 means nothing was saved, so loadRingtones falls back to the current alarm
                // sound.
                savedInstanceState.getInt("selection") else -1
            loadRingtones(selection)

            return AlertDialog.Builder(it)
                    .setTitle(getString(R.string.alarm_sound))
                    .setView(R.layout.dialog_settings_picker)
                    .setPositiveButton(R.string.ok) { dialog, id ->
                        val index = mAdapter.selectedItemIndex
                        // -1 means no row is checked, and OK then reports nothing; a title with no
                        // entry in the map is also skipped.
                        if (index > -1) {
                            val title = mData[index]
                            mRingtonesMap[title]?.let {uri ->
                                mListener?.onSubmit(uri, title)
                            }
                        }

                    }
                    .setNegativeButton(R.string.cancel) { dialog, id -> }
                    .create()
        }
        // Reached only when no context is attached; the base class then supplies the dialog.
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()

        // super.onStart has shown the dialog by now, so the layout given to setView is inflated
        // and the list can be found.
        mListRingtones = dialog?.findViewById(R.id.list)
        mListRingtones?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        mListRingtones?.adapter = mAdapter
    }

    override fun onStop() {
        super.onStop()
        // Keeps a preview from playing on after the dialog leaves the screen.
        stopPlaying()
    }

    /**
     * Any earlier preview is released before a new player is made, stopped first if still
     * running, so at most one MediaPlayer is held.
     */
    fun playSound(uri: Uri) {
        try {
            mp?.let {
                if (it.isPlaying) {
                    stopPlaying()
                } else it.release()
            }

            // MediaPlayer.create returns null when the Uri can't be played, so start is skipped;
            // exceptions are printed, not rethrown.
            mp = MediaPlayer.create(context, uri)
            mp?.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun stopPlaying() {
        try {
            mp?.stop()
            mp?.release()
            mp = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun loadRingtones(selection: Int) {
        // Both are cleared together so titles and map entries stay in step on a reload.
        mRingtonesMap.clear()
        mData.clear()

        val currentRingtone = CustomizationHelper.getAlarmSound(context)
        val defaultRingtone = "android.resource://com.telrinor/raw/anthem_id"
        val defaultRingtoneUri = Uri.parse(defaultRingtone)

        val defRingtoneName = getString(R.string.anthem_name)
        // The bundled sound is always added first, so it sits at index 0.
        mRingtonesMap[defRingtoneName] = defaultRingtoneUri
        mData.add(defRingtoneName)

        // Compared by string form; if the current sound is the bundled one, currentSound becomes
        // 0.
        var currentSound = if (currentRingtone.toString() == defaultRingtoneUri.toString()) {
            0
        } else {
            -1
        }

        val manager = RingtoneManager(context)
        // Ringtones and alarm sounds together
        manager.setType(RingtoneManager.TYPE_RINGTONE or RingtoneManager.TYPE_ALARM)
        val cursor = manager.cursor

        // Starts at 1 because index 0 already holds the bundled sound. For example, if the third
        // kept cursor row matches the current sound, currentSound is 3.
        var count = 1
        while (cursor.moveToNext()) {
            val ringtoneName = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX)
            // The row's base URI and its id are joined, e.g. base ".../audio/media" and id 12 give
            // ".../audio/media/12", the form compared with the current sound below.
            val ringtoneUrl = cursor.getString(RingtoneManager.URI_COLUMN_INDEX) + "/" + cursor.getString(RingtoneManager.ID_COLUMN_INDEX)

            if (ringtoneName != null && ringtoneUrl != null) {
                // The map is keyed by title, so only the first row with a given title is kept, and
                // a device sound titled like the bundled one is dropped.
                if (mRingtonesMap.containsKey(ringtoneName)) {
                    continue
                }
                val uri = Uri.parse(ringtoneUrl)
                mRingtonesMap[ringtoneName] = uri
                mData.add(ringtoneName)

                if (currentSound == -1 && currentRingtone != null && currentRingtone.toString() == ringtoneUrl) {
                    // count is bumped only for kept rows, as mData grows, so it stays the item's
                    // index in mData.
                    currentSound = count
                }
                count++
            }
        }
        cursor.close()

        // A saved selection takes precedence; otherwise the current sound is checked, or no row
        // when it matched none (-1).
        if (selection > -1) {
            mAdapter.setSelection(selection)
        } else {
            mAdapter.setSelection(currentSound)
        }
    }

    inner class RingtonesAdapter : RecyclerView.Adapter<RingtonesAdapter.ViewHolder>() {

        /**
         * -1 means no row is checked; setSelection and the row click handler both write it.
         */
        var selectedItemIndex: Int = -1

        val selectedIndex: Int
            get() {
                return selectedItemIndex
            }

        /**
         * Both the old and the new row are notified, so one rebinds unchecked and the other
         * checked, e.g. moving from 2 to 5 rebinds rows 2 and 5.
         */
        fun setSelection(position: Int) {
            if (selectedItemIndex > -1) {
                notifyItemChanged(selectedItemIndex)
            }
            selectedItemIndex = position
            if (selectedItemIndex > -1) {
                notifyItemChanged(selectedItemIndex)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = layoutInflater.inflate(R.layout.setting_item, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return mData.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The holder's current position in the adapter is used in place of the bind position.
            val ringtoneName = mData[holder.adapterPosition]
            holder.bind(ringtoneName)
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            var rbRingtone: AppCompatCheckedTextView? = null

            init {
                rbRingtone = itemView.findViewById<AppCompatCheckedTextView>(R.id.rbSetting)
                // A tap only checks the row and starts a preview; nothing is reported until OK.
                // The old row is rebound while this row is checked directly.
                rbRingtone?.setOnClickListener(View.OnClickListener {
                    if (selectedItemIndex > -1) {
                        notifyItemChanged(selectedItemIndex)
                    }
                    selectedItemIndex = adapterPosition
                    rbRingtone?.isChecked = true
                    val ringtoneName = mData[adapterPosition]
                    mRingtonesMap[ringtoneName]?.let {uri ->
                        playSound(uri)
                    }

                })
            }

            fun bind(ringtoneName: String) {

                rbRingtone?.let {
                    // Recomputed on every bind because holders are reused for other positions.
                    it.isChecked = adapterPosition == selectedItemIndex
                }
                rbRingtone?.text = ringtoneName
            }
        }
    }
}
