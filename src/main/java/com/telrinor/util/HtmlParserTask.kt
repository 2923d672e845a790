/*
 * Fetches the page at url on a background thread with Jsoup and saves a new manual event whose
 * text is the page title followed by the url. On any failure it saves the bare url instead. The
 * callback always runs afterwards with a null view, even when an empty url saved nothing.
 */
package com.telrinor.util

import android.content.Context
import android.os.AsyncTask
import android.view.View
import com.telrinor.database.DBHelper
import com.telrinor.database.EventDAO
import com.telrinor.database.EventEntity
import org.jsoup.Jsoup
import org.threeten.bp.LocalDateTime

//Creates an event with the page title and the link
class HtmlParserTask(private val url: String, context: Context, val callback: View.OnClickListener):
    AsyncTask<Void?, Void?, Void?>() {

    /**
     * The dao is null when DBHelper or its db is null. Each insert is then skipped without an
     * error.
     */
    private val dao = DBHelper.getInstance(context)?.db?.eventDAO()

    override fun doInBackground(vararg params: Void?): Void? {

        if (url != "") {
            try {
                val doc = Jsoup.connect(url).get()
                // A page without a head or title element makes first() return null, and the
                // resulting exception falls back to saving the url.
                var title = doc.select("head").first().
                select("title").first().text()

                title += " " + url
                saveNoteAsText(title)

            } catch (e: Exception) {
                e.printStackTrace()
                saveNoteAsText(url)
            }
        }

        return null
    }

    override fun onPostExecute(result: Void?) {
        callback.onClick(null)
    }

    private fun saveNoteAsText(text: String){
        val dateTime = LocalDateTime.now()
        val date = dateTime.toLocalDate()
        // The start and end dates are both today, and the time is the current time.
        val event = EventEntity.getUserManualEventFrom(text, date, date, dateTime.toLocalTime(), null,0 )
        dao?.insert(event)
    }

}
