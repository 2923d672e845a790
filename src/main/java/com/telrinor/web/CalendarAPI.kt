package com.telrinor.web

import java.io.IOException
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface CalendarAPI
{
    // Events are requested by the alias given as a query parameter.
    @GET("events/gba")
    fun sendEventsRequest(@Query("alias") alias: String): Call<List<EventGsonModel>>

    // The parameter is sent as "id", whatever the Kotlin name says.
    @GET("ad-mob/app")
    fun sendAdMobRequest(@Query("id") alias: String): Call<AdPrefsGsonModel>
}

/** The blocking call's response, or null when the server can't be reached and execute() throws. */
fun <T> Call<T>.executeOrNull(): Response<T>? = try {
    execute()
} catch (e: IOException) {
    e.printStackTrace()
    null
}
