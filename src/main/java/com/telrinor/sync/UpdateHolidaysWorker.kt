/*
 * Fetches holiday events for the current country from the primary API server, falling back to the
 * backup server, and replaces the stored holidays in the local database with them. Both Retrofit
 * clients are built in init with one shared lenient Gson. After loading, whatever its outcome,
 * doWork posts a start of AlarmSchedulerService to the main thread and then drops the held
 * context.
 */
package com.telrinor.sync

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.telrinor.database.DBHelper
import com.telrinor.database.EventDAO
import com.telrinor.database.EventEntity
import com.telrinor.util.Constants
import com.telrinor.util.CustomizationHelper
import com.telrinor.web.CalendarAPI
import com.telrinor.web.executeOrNull
import com.telrinor.web.EventGsonModel
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class UpdateHolidaysWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    /**
     * Needed by addEventsToDB for database access and by doWork for the alarm service; null after
     * doWork ends.
     */
    private var mContext: Context?
    private val mRetrofit1: Retrofit
    private val mRetrofit2: Retrofit
    private val mCalendarAPI1: CalendarAPI
    private val mCalendarAPI2: CalendarAPI
    private val mGson: Gson = GsonBuilder()
        .setLenient()
        .create()

    init {
        mContext = context
        mRetrofit1 = Retrofit.Builder()
            .baseUrl(CustomizationHelper.getApiBaseUrl(context))
            .addConverterFactory(GsonConverterFactory.create(mGson))
            .build()
        mRetrofit2 = Retrofit.Builder()
            .baseUrl(CustomizationHelper.getApiBackupUrl(context))
            .addConverterFactory(GsonConverterFactory.create(mGson))
            .build()
        mCalendarAPI1 = mRetrofit1.create(CalendarAPI::class.java)
        mCalendarAPI2 = mRetrofit2.create(CalendarAPI::class.java)
    }

    companion object {
        const val TAG = "UpdateHolidaysWorker"
    }

    override fun doWork(): Result {
        Log.d(TAG, "doWork")

        val result = loadHolidaysDataFromWebAPI()

        // Runs after both successful and failed loads, and the start is posted to the main looper
        // instead of running on the worker thread.
        mContext?.let {
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                AlarmSchedulerService.startService(it)
            }
        }

        // The posted block captured the context as it before this line runs, so clearing the field
        // does not affect it.
        mContext = null
        return result
    }

    private fun loadHolidaysDataFromWebAPI(): Result {
        Log.d(TAG, "loadHolidaysDataFromWebAPI")

        // An unreachable server gives no response, which counts as an unsuccessful answer.
        var response = mCalendarAPI1
            .sendEventsRequest(Constants.currentCountry.country)
            .executeOrNull()

        // Success depends only on the HTTP status; a null body reaches addEventsToDB, which then
        // changes nothing.
        if (response != null && response.isSuccessful) {
            Log.d(TAG, "response1 - successful")
            addEventsToDB(response.body())
            return Result.success()
        }
        Log.e(TAG, "Response to eventsTry1 was unsuccessful: ${response?.errorBody()?.string()}")

        // Fall back to the second server
        response = mCalendarAPI2
            .sendEventsRequest(Constants.currentCountry.country)
            .executeOrNull()

        if (response != null && response.isSuccessful) {
            Log.d(TAG, "response2 - successful")
            addEventsToDB(response.body())
            return Result.success()
        }
        Log.e(TAG, "Response to eventsTry2 was unsuccessful: ${response?.errorBody()?.string()}")

        // Failure is returned only after both servers failed.
        return Result.failure()
    }

    private fun addEventsToDB(gsonEvents: List<EventGsonModel>?) {
        // Without a context there is no database to write to, so the events are dropped.
        val ctx = mContext ?: return

        Log.d(TAG, "adding events to db: " + gsonEvents?.size)
        // If any link in this chain is null, eventDao is null and every delete and insert below is
        // skipped.
        val eventDao: EventDAO? = DBHelper.getInstance(ctx)?.db?.eventDAO()
        gsonEvents?.let {
            // Only a non-empty list clears the old holidays, so an empty or null list leaves them
            // in place, e.g. 0 events deletes nothing.
            if (it.isNotEmpty()) {
                eventDao?.deleteAllHolidays()
                Log.d(TAG, "All holidays were deleted")
            }
            for (gsonEvent in it) {
                val entity = EventEntity.from(gsonEvent)
                // Events that EventEntity.from cannot convert are skipped; if every event is
                // skipped, the holidays deleted above are not replaced.
                if (entity == null) continue
                eventDao?.insert(entity)
            }
        }
    }
}
