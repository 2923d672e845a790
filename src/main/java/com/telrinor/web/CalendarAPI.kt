package com.telrinor.web

import retrofit2.Call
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
