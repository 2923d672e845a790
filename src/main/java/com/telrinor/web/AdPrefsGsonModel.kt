package com.telrinor.web

/**
 * The ad settings from the ad server, filled by Gson from the JSON fields of the same names. The
 * statuses are numbers sent as text.
 */
class AdPrefsGsonModel {
    var app_id: String? = null
    var banner_ad_id: String? = null
    /**
     * Field names must match the JSON keys exactly. A key missing from the response leaves its
     * field null.
     */
    var banner_status: String? = null
    var inertial_ads_id: String? = null
    var inertial_status: String? = null
    var id: String? = null
}
