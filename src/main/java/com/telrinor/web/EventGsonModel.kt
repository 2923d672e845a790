package com.telrinor.web

/**
 * One holiday from the events server, filled by Gson from the JSON fields of the same names
 * (dates as yyyy-MM-dd). EventEntity.from reads it through the getters.
 */
class EventGsonModel {
    /**
     * Gson sets these private fields by reflection, so their names must stay as the JSON keys.
     * Only the getters are read elsewhere.
     */
    private var id: Long? = null
    private var title: String? = null
    /**
     * Dates arrive as text and are parsed where the entity is built.
     */
    private var start_date: String? = null
    private var end_date: String? = null

    fun getId() = id
    fun getTitle() = title
    fun getStart_date() = start_date
    fun getEnd_date() = end_date
}
