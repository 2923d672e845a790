/*
 * Handles the answer to the confirm-edit dialog by opening an edit dialog for the event at the
 * activity's stored edit position, passing on whether all occurrences change; that dialog's submit
 * hands the result back to the activity's updateEvents.
 */
package com.telrinor

import com.telrinor.database.EventEntity
import com.telrinor.dialog.ConfirmEditEventDialog
import com.telrinor.dialog.CreateEventDialog
import com.telrinor.dialog.EditEventDialog

class ConfirmEditListener(private val activity: MainActivity): ConfirmEditEventDialog.OnClickListener {

    /**
     * Saves the edit. MainActivity sets it again on an edit dialog that the system recreates.
     */
    val editEventListener = object : EditEventDialog.OnClickListener {
        override fun onSubmit(event: EventEntity, all: Boolean) {
            activity.updateEvents(event, all)
        }
    }

    override fun onSubmit(updateAll: Boolean) {
        val adapter = activity.mAdapter
        // A position of -1 or below means no event is chosen, so no dialog opens.
        if (adapter != null && activity.mEditEventPosition > -1) {
            val event = adapter.getEvent(activity.mEditEventPosition)
            if (event != null) {
                val editEventDialog = EditEventDialog(event, updateAll, editEventListener)
                editEventDialog.show(activity.supportFragmentManager, CreateEventDialog::class.java.name)
            }
        }
    }
}
