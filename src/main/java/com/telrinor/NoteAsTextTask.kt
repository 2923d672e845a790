/*
 * Runnable that saves a title as a new event dated and timed now, then one second later selects
 * today on the main looper so the new entry appears.
 */
package com.telrinor

import android.os.Handler
import android.os.Looper
import com.telrinor.database.DBHelper
import com.telrinor.database.EventEntity
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime

class NoteAsTextTask (private val activity: MainActivity, private val title: String): Runnable {
    override fun run() {
        val now = LocalDateTime.now()
        val event = EventEntity.getUserManualEventFrom(title, now.toLocalDate(), now.toLocalDate(), now.toLocalTime(), null, 0)
        DBHelper.getInstance(activity)?.db?.eventDAO()?.insert(event)
        Handler(Looper.getMainLooper()).postDelayed({ activity.selectDate(LocalDate.now()) }, 1000L)
    }
}
