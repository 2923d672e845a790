package com.telrinor.util

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import com.telrinor.csv.CSVReader
import com.telrinor.database.DBHelper
import com.telrinor.database.EventEntity
import java.io.FileInputStream

//Restores DB from a .csv file
class RestoreAsyncTask(private val uri: Uri, private val mCallback: RestoreCallback?, context: Context) : AsyncTask<Void, Void, String>() {

    /**
     * These are captured at construction so the task keeps no Context.
     */
    private val contentResolver = context.contentResolver
    private val dao = DBHelper.getInstance(context)?.db?.eventDAO()

    override fun doInBackground(vararg params: Void?): String? {

        try {
            // Returns null on success, a message otherwise; a null descriptor also gives null,
            // which reads as success.
            return contentResolver.openFileDescriptor(uri, "r")?.use { parcelDescriptor ->
                FileInputStream(parcelDescriptor.fileDescriptor).use { fis ->
                    val headerExpected: Array<String> = EventEntity.getColumnNames()

                    val reader = CSVReader(fis.bufferedReader())

                    var line = reader.readNext()
                    //Check that the first row has the expected number of columns
                    val result = if (line != null && line.size == headerExpected.size) {
                        val list = ArrayList<EventEntity>()
                        var i = 0
                        while (line != null) {
                            //Skipping header line
                            if (i > 0) {
                                // Rows that EventEntity.from cannot parse are skipped without
                                // error.
                                val event = EventEntity.from(line)
                                if (event != null)
                                    list.add(event)
                            }

                            line = reader.readNext()
                            i++
                        }

                        // Rows are all read before any insert, so a read failure partway through
                        // writes nothing.
                        list.forEach { event ->
                            event.event_id?.let {
                                val existingEvent = dao?.getEventById(it)
                                existingEvent?.let{
                                    // A row whose id and title both match an existing event is
                                    // skipped, so restoring the same file again adds no second
                                    // copy of it.
                                    if(existingEvent.isEmpty())
                                        dao?.insert(event)
                                    else
                                        if(existingEvent.first().title != event.title) { // remove id, so sqlite will auto-assign a new id
                                            // If the id already belongs to an event with a
                                            // different title, the row is kept as a new event
                                            // instead of overwriting that one.
                                            event.event_id = null
                                            dao?.insert(event)
                                        }
                                } ?: run {
                                    // When the DAO is null, this insert is also a no-op.
                                    dao?.insert(event)
                                }

                            } ?: run{
                                dao?.insert(event)
                            }
                        }

                        null

                    } else
                        "Wrong format"

                    // Not reached on an exception, but the use block closes the stream in that
                    // case anyway.
                    reader.close()
                    result
                }
            }
        }catch (e:Exception){
            // A message-less exception returns its name, so callers never take it for success.
            return e.message ?: e.toString()
        }
    }

    override fun onPostExecute(error: String?) {
        mCallback?.onRestoreFinished(error)
    }

    interface RestoreCallback{
        fun onRestoreFinished(error: String?)
    }

}
