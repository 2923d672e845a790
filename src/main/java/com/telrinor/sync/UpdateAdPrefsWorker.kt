/*
 * Fetches ad settings for the current country from the primary API server and, if that attempt
 * fails, from the backup server, then stores them through CustomizationHelper. Both Retrofit
 * clients are built in init and share one lenient Gson. doWork runs the fetch, then drops the held
 * context. The work succeeds when either server answers with a successful status, even if the
 * settings are then not saved.
 */
package com.telrinor.sync

import android.content.Context
import android.util.Log

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.telrinor.util.Constants
import com.telrinor.util.CustomizationHelper
import com.telrinor.web.AdPrefsGsonModel
import com.telrinor.web.CalendarAPI
import com.telrinor.web.executeOrNull
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class UpdateAdPrefsWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    /**
     * Set in init and cleared at the end of doWork, so saveAdPrefs only sees a context while the
     * fetch is running.
     */
    private var mContext: Context?
    private val mRetrofit1: Retrofit
    private val mRetrofit2: Retrofit
    private val mCalendarAPI1: CalendarAPI
    private val mCalendarAPI2: CalendarAPI
    /**
     * Lenient parsing lets slightly malformed JSON through, and the same instance backs the
     * converters of both clients.
     */
    private val mGson: Gson = GsonBuilder()
        .setLenient()
        .create()

    init {
        mContext = context
        // Primary server client; mRetrofit2 below targets the backup address with the same
        // converter.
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
        const val TAG = "UpdateAdPrefsWorker"
    }

    override fun doWork(): Result {
        Log.d(TAG, "doWork")

        val result = loadAdPrefsFromWebAPI()
        // Cleared after the fetch so the worker holds no context once its work is finished.
        mContext = null
        return result
    }

    private fun loadAdPrefsFromWebAPI(): Result {
        Log.d(TAG, "loadAdPrefsFromWebAPI")

        // execute() is a blocking call, which is allowed here because Worker.doWork runs off the
        // main thread. An unreachable server gives no response, which counts as an unsuccessful
        // answer.
        var response = mCalendarAPI1
            .sendAdMobRequest(Constants.currentCountry.country)
            .executeOrNull()

        // A successful HTTP status is enough to return success, whether or not saveAdPrefs
        // actually stores anything.
        if (response != null && response.isSuccessful) {
            Log.d(TAG, "response1 - successful")
            saveAdPrefs(response.body())
            return Result.success()
        }
        // When there was no response at all, the logged message ends in the text null.
        Log.e(TAG, "Response to adPrefsTry1 was unsuccessful: ${response?.errorBody()?.string()}")

        // Fall back to the second server
        response = mCalendarAPI2
            .sendAdMobRequest(Constants.currentCountry.country)
            .executeOrNull()

        if (response != null && response.isSuccessful) {
            Log.d(TAG, "response2 - successful")
            saveAdPrefs(response.body())
            return Result.success()
        }
        Log.e(TAG, "Response to adPrefsTry2 was unsuccessful: ${response?.errorBody()?.string()}")

        // Failure is returned only when both servers failed.
        return Result.failure()
    }

    private fun saveAdPrefs(adPrefs: AdPrefsGsonModel?) {
        Log.d(TAG, "saving ad prefs:\n" +
                adPrefs?.app_id + "\n" +
                adPrefs?.banner_ad_id + "\n" +
                adPrefs?.banner_status + "\n" +
                adPrefs?.inertial_ads_id + "\n" +
                adPrefs?.inertial_status + "\n" +
                adPrefs?.id)

        try {
            val appID = adPrefs?.app_id
            val bannerId = adPrefs?.banner_ad_id
            // Status strings are parsed as base-10 integers, so "1" gives 1 and a missing status
            // gives -1; a non-numeric string throws and is caught below.
            val bannerState = adPrefs?.banner_status?.toInt(10) ?: -1
            val adsId = adPrefs?.inertial_ads_id
            val adsState = adPrefs?.inertial_status?.toInt(10) ?: -1

            // Any missing id or negative status skips the save, so this method writes nothing,
            // e.g. banner_status "-1" or absent.
            if(appID == null || bannerId == null || bannerState <= -1 || adsId == null
                || adsState <= -1) return

            CustomizationHelper.setAdsPref(appID, bannerId, bannerState, adsId, adsState, mContext)
        } catch (e: Exception) {
            // Errors are only printed, and doWork still reports success for this response.
            e.printStackTrace()
        }
    }
}
