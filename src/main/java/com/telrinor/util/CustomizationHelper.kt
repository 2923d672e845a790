/*
 * Stores the calendar app's display, alarm, ad, reward, sync and server settings in the default
 * SharedPreferences and reports changes to one registered listener. The companion object holds the
 * key names and static getters and setters that any screen can call. A CustomizationHelper
 * instance, once registerPrefListener has run, receives every preference change, re-reads the
 * changed setting through those getters and passes the typed value to its CustomizationListener.
 * Getters fall back to fixed defaults or resources when a key is absent, and the colour setters
 * also notify CalendarWidget after writing.
 */
package com.telrinor.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.util.Log
import androidx.preference.PreferenceManager
import com.telrinor.R
import com.telrinor.widget.CalendarWidget
import org.threeten.bp.DayOfWeek
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime

/**
 * Some writes here use commit() on purpose, which blocks until the value is on disk, so a listener
 * or widget refresh that runs right after the write already reads the new value; the others use
 * apply().
 */
@SuppressLint("ApplySharedPref")
class CustomizationHelper(customizationListener: CustomizationListener,
                          private val mContext: Context?) : SharedPreferences.OnSharedPreferenceChangeListener {

  /**
   * Receives the typed callbacks from onSharedPreferenceChanged; every call goes through ?. so a
   * null listener simply drops the event.
   */
  private var mListener: CustomizationListener? = customizationListener

  /**
   * Callbacks only arrive between this call and unregisterPrefListener, so an owner should pair
   * the two with its own lifecycle.
   */
  fun registerPrefListener() {
    PreferenceManager.getDefaultSharedPreferences(mContext)
        ?.registerOnSharedPreferenceChangeListener(this)
  }

  fun unregisterPrefListener() {
    PreferenceManager.getDefaultSharedPreferences(mContext)
        .unregisterOnSharedPreferenceChangeListener(this)
  }

  /**
   * Dispatches on the key name alone and re-reads the value through the companion getters on
   * mContext rather than from the sharedPreferences argument. Keys with no branch, such as the ad
   * status keys or a null key, are ignored.
   */
  override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    Log.d(TAG, " pref $key was changed")

    when (key) {

      PREF_THEME -> mListener?.onThemeChanged()

      // The time format is the only key here that both informs the listener and notifies
      // CalendarWidget; the colour keys notify the widget from their setters instead.
      PREF_TIME_FORMAT -> {
        mListener?.onTimeFormatChanged()
        mContext?.let { CalendarWidget.notifyWidgetDataChanged(it) }
      }

      // Gets the parsed DayOfWeek from getFirstDayOfWeek, so the listener never sees the raw
      // stored number.
      PREF_FIRST_WEEK_DAY -> mListener?.onFirstWeekDayChanged(getFirstDayOfWeek(mContext))

      PREF_SHOW_WEEK_NUMBERS -> mListener?.onShowWeekNumberChanged(getShowWeekNumber(mContext))

      PREF_FONT -> mListener?.onTextFontChanged(getFontPref(mContext))

      PREF_COLOR_BG -> mListener?.onBackgroundColorChanged(getBackgroundColor(mContext))

      PREF_COLOR_FONT -> mListener?.onTextColorChanged(getFontColor(mContext))

      PREF_COLOR_EVENT -> mListener?.onEventColorChanged(getEventColor(mContext))

      PREF_CALENDAR_PHOTO -> mListener?.onBackgroundImageChanged(getBackgroundImage(mContext))

      PREF_SUB -> mListener?.onSubStatusChanged(getSubStatus(mContext))

      // Ad settings are reported only through the banner id key; setAdsPref writes that key in the
      // same commit as the other ad ids.
      PREF_ADMOB_BANNER_ID -> mListener?.onAdmobPrefsChanged()

      // Passes whether the reward is still within its 24 hours, not the stored time, so removing
      // the key in updateRewardWatchedStatus also reports false.
      PREF_REWARD_WATCHED -> mListener?.onRewardWatchedStatusChanged(isRewardActive(mContext))
    }
  }

  /**
   * Each method receives the value already read from preferences, so an implementation does not
   * need to query them again.
   */
  interface CustomizationListener {

    /**
     * Called when the theme preference changes
     */
    fun onThemeChanged()

    /**
     * Called when the week numbers visibility changes
     */
    fun onShowWeekNumberChanged(isFlagActivated: Boolean)

    /**
     * Called when the first day of the week changes
     */
    fun onFirstWeekDayChanged(dayOfWeek: DayOfWeek)

    /**
     * Called when the font type changes
     *
     * @param res font family of the chosen font type
     */
    fun onTextFontChanged(res: String?)

    /**
     * Called when the text color changes
     */
    fun onTextColorChanged(color: Int)

    /**
     * Called when the background color changes
     */
    fun onBackgroundColorChanged(color: Int)

    /**
     * Called when the background image changes
     */
    fun onBackgroundImageChanged(file: Uri?)

    /**
     * Called when the event color changes
     */
    fun onEventColorChanged(color: Int)

    /**
     * Called when the subscription status changes
     */
    fun onSubStatusChanged(status: Boolean)

    /**
     * Called when the reward watched time changes
     */
    fun onRewardWatchedStatusChanged(status: Boolean)

    /**
     * Called when the time format changes
     */
    fun onTimeFormatChanged()

    /**
     * Called when the admob prefs are updated
     */
    fun onAdmobPrefsChanged()
  }

  /**
   * Some helpers guard a null context with let and return a default, while others pass the context
   * straight to PreferenceManager.
   */
  companion object {

    const val TAG = "CustomizationHelper"

    /**
     * These strings are the stored key names, so renaming one orphans the value already saved
     * under the old name.
     */
    const val PREF_THEME = "prefTheme"
    const val PREF_SUB = "prefSub"

    const val PREF_APP_ID = "admobAppId"
    const val PREF_ADMOB_BANNER_ID = "admobBannerId"
    const val PREF_ADMOB_BANNER_STATUS = "admobBannerStatus"
    const val PREF_ADMOB_INTERSTITIAL_ID = "admobInterstitialId"
    const val PREF_ADMOB_INTERSTITIAL_STATUS = "admobInterstitialStatus"
    const val PREF_TIME_FORMAT = "prefTimeFormat"
    /**
     * Holds the reward time as epoch milliseconds; an absent key means no reward has been watched.
     */
    const val PREF_REWARD_WATCHED = "rewardWatchedAt"
    const val PREF_FONT = "font"
    const val PREF_COLOR_BG = "colorBg"
    const val PREF_CALENDAR_PHOTO = "calendarPhoto"
    const val PREF_COLOR_FONT = "colorFont"
    const val PREF_COLOR_EVENT = "colorEvent"
    /**
     * Epoch milliseconds of the last exit; read back as -1 when never written.
     */
    const val PREF_EXIT_TIMESTAMP = "prefExit"
    const val PREF_FIRST_WEEK_DAY = "firstWeekDay"
    const val PREF_SHOW_WEEK_NUMBERS = "showWeekNumbers"
    const val PREF_ALARM_SOUND = "alarmSound"
    const val PREF_ALARM_SOUND_TITLE = "alarmSoundTitle"
    const val PREF_SYNC_GOOGLE_EVENTS = "syncGoogleEvents"
    const val PREF_SYNC_BD_EVENTS = "syncBirthdayEvents"
    const val PREF_HOLIDAYS_LAST_UPDATE = "holidaysLastUpdate"
    const val PREF_API_BASE_URL = "apiBaseUrl"
    const val PREF_API_BACKUP_URL = "apiBackupUrl"

    /**
     * 0 is returned both for a missing preference and for a null preferences object.
     */
    fun getTheme(context: Context?): Int {
      return PreferenceManager.getDefaultSharedPreferences(context)?.getInt(PREF_THEME, 0) ?: 0
    }

    /**
     * commit() makes the write synchronous, and a registered helper then calls onThemeChanged.
     */
    fun setTheme(themeId: Int, context: Context?) {
      PreferenceManager.getDefaultSharedPreferences(context)?.edit()
          ?.putInt(PREF_THEME, themeId)?.commit()
    }

    /**
     * The fallback pattern gives a 24-hour clock; a stored pattern is returned as is, without
     * checking it.
     */
    fun getTimeFormat(context: Context?): String {
      return PreferenceManager.getDefaultSharedPreferences(context)?.getString(PREF_TIME_FORMAT, "HH:mm") ?: "HH:mm"
    }

    fun setTimeFormat(context: Context?, format: String) {
      PreferenceManager.getDefaultSharedPreferences(context)?.edit()
          ?.putString(PREF_TIME_FORMAT, format)?.commit()
    }

    fun getExitLastTime(context: Context?): Long {
      return PreferenceManager.getDefaultSharedPreferences(context)?.getLong(PREF_EXIT_TIMESTAMP, -1) ?: -1
    }

    /**
     * Stores the current wall-clock time, so the getter returns -1 only until the first call.
     */
    fun setExitLastTime(context: Context?) {
      PreferenceManager.getDefaultSharedPreferences(context)?.edit()
          ?.putLong(PREF_EXIT_TIMESTAMP, System.currentTimeMillis())?.commit()
    }

    /**
     * A null context skips the write entirely, and getSubStatus then reports false.
     */
    fun setSubStatus(status: Boolean, context: Context?) {
      context?.let {
        PreferenceManager.getDefaultSharedPreferences(context)?.edit()
            ?.putBoolean(PREF_SUB, status)?.commit()
      }
    }

    fun getSubStatus(context: Context?): Boolean {
      return context?.let {
        PreferenceManager.getDefaultSharedPreferences(context)?.getBoolean(
            PREF_SUB, false) ?: false
      } ?: false
    }

    /**
     * Removes the reward time once it has expired, so stale values don't stay in storage; an
     * active reward is left untouched.
     */
    fun updateRewardWatchedStatus(context: Context?) {
      if (context != null && !isRewardActive(context)) {
        PreferenceManager.getDefaultSharedPreferences(context)?.edit()
            ?.remove(PREF_REWARD_WATCHED)?.apply()
      }
    }

    /**
     * Building a ZonedDateTime from the local date, time and zone and converting it to an instant
     * yields the current epoch milliseconds.
     */
    fun setRewardWatched(context: Context?) {
      context?.let {
        val mPref = PreferenceManager.getDefaultSharedPreferences(context)?.edit()
        val watchedAt = ZonedDateTime.of(LocalDate.now(), LocalTime.now(), ZoneId.systemDefault())

        mPref?.putLong(PREF_REWARD_WATCHED, watchedAt.toInstant().toEpochMilli())?.commit()
      }
    }

    /**
     * The reward lasts 24 hours from the stored instant. Example: stored at 10:00 on day 1, the
     * check returns true at 09:59 on day 2 and false from 10:00 on day 2. A null context or
     * missing key returns false.
     */
    fun isRewardActive(context: Context?): Boolean {
      val timeNow = ZonedDateTime.of(LocalDate.now(), LocalTime.now(), ZoneId.systemDefault())

      if (context != null) {
        val rewardPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        val timeMillis = rewardPrefs?.getLong(PREF_REWARD_WATCHED, -1) ?: -1

        // -1 is the missing-key sentinel, so any stored value from 0 upward counts as a real
        // timestamp.
        if (timeMillis > -1) {
          val rewardTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(timeMillis), ZoneId.systemDefault())
          // plusHours on a ZonedDateTime moves along the instant timeline, so the window is 24
          // elapsed hours even across a clock change.
          val rewardExpirationTime = ZonedDateTime.of(rewardTime, ZoneId.systemDefault()).plusHours(
              24)

          // isBefore is strict, so the reward is already inactive at the exact expiry instant.
          return timeNow.isBefore(rewardExpirationTime)
        }
      }
      return false
    }

    fun setAlarmSoundTitle(title: String, context: Context?) {
      setStringPref(context, title, PREF_ALARM_SOUND_TITLE)
    }

    /**
     * Falls back first to the bundled title resource, then to an empty string when the context is
     * null as well.
     */
    fun getAlarmSoundTitle(context: Context?): String {
      return getStringPref(context, PREF_ALARM_SOUND_TITLE) ?: context?.getString(R.string.anthem_name) ?: ""
    }

    fun setAlarmSound(uri: Uri, context: Context?) {
      val uriString = uri.toString()
      setStringPref(context, uriString, PREF_ALARM_SOUND)
    }

    /**
     * Without a stored sound URI this returns the app's raw resource URI, so callers always get a
     * non-null Uri.
     */
    fun getAlarmSound(context: Context?): Uri {
      getStringPref(context, PREF_ALARM_SOUND)?.let {
        return Uri.parse(it)
      } ?: return Uri.parse("android.resource://com.telrinor/raw/anthem_id")
    }

    /**
     * All five ad values go into one editor and one commit, so readers see either the old set or
     * the new set together.
     */
    fun setAdsPref(appId: String,
                   bannerId: String, bannerStatus: Int,
                   interstitialId: String, interstitialStatus: Int, context: Context?) {

      context?.let {
        val mPref = PreferenceManager.getDefaultSharedPreferences(context)?.edit()

        mPref?.putString(PREF_APP_ID, appId)
        mPref?.putString(PREF_ADMOB_BANNER_ID, bannerId)
        mPref?.putInt(PREF_ADMOB_BANNER_STATUS, bannerStatus)
        mPref?.putString(PREF_ADMOB_INTERSTITIAL_ID, interstitialId)
        mPref?.putInt(PREF_ADMOB_INTERSTITIAL_STATUS, interstitialStatus)
        mPref?.commit()
      }
    }

    /**
     * True only when all three ids have been stored; any stored value counts, even a blank one.
     */
    fun hasAdPrefsLoaded(context: Context?): Boolean {
      return getAdmobAppId(context) != null
          && getBannerId(context) != null
          && getInterstitialId(context) != null
    }

    fun getAdmobAppId(context: Context?): String? {
      return getStringPref(context, PREF_APP_ID)
    }

    private fun setAdmobAppId(context: Context?, data: String) {
      setStringPref(context, data, PREF_APP_ID)
    }

    fun getBannerId(context: Context?): String? {
      return getStringPref(context, PREF_ADMOB_BANNER_ID)
    }

    private fun setBannerId(context: Context?, data: String) {
      setStringPref(context, data, PREF_ADMOB_BANNER_ID)
    }

    fun getInterstitialId(context: Context?): String? {
      return getStringPref(context, PREF_ADMOB_INTERSTITIAL_ID)
    }

    private fun setInterstitialId(context: Context?, data: String) {
      setStringPref(context, data, PREF_ADMOB_INTERSTITIAL_ID)
    }

    /**
     * Only a stored status of exactly 1 enables ads; a missing key reads as 0 and so disables
     * them.
     */
    fun isBannerEnabled(context: Context?): Boolean {
      return getIntPref(context, PREF_ADMOB_BANNER_STATUS) == 1
    }

    fun isInterstitialEnabled(context: Context?): Boolean {
      return getIntPref(context, PREF_ADMOB_INTERSTITIAL_STATUS) == 1
    }

    fun setBannerStatus(context: Context?, value: Int) {
      setIntPref(context, value, PREF_ADMOB_BANNER_STATUS)
    }

    private fun setInterstitialStatus(context: Context?, data: Int) {
      setIntPref(context, data, PREF_ADMOB_INTERSTITIAL_STATUS)
    }

    /**
     * apply() writes asynchronously, unlike the commit() used by setAdsPref for the same keys.
     */
    private fun setIntPref(context: Context?, data: Int, prefName: String) {
      context?.let {
        PreferenceManager.getDefaultSharedPreferences(context)?.edit()?.putInt(
            prefName, data)?.apply()
      }
    }

    /**
     * Returns 0 both for a missing key and for a null context.
     */
    private fun getIntPref(context: Context?, prefName: String): Int {
      return context?.let {
        PreferenceManager.getDefaultSharedPreferences(context)?.getInt(
            prefName, 0) ?: 0
      } ?: 0
    }

    private fun setStringPref(context: Context?, data: String?, prefName: String) {
      context?.let {
        PreferenceManager.getDefaultSharedPreferences(context)?.edit()?.putString(
            prefName, data)?.apply()
      }
    }

    /**
     * Returns null when the key is absent or the context is null, which the callers use to choose
     * their fallbacks.
     */
    private fun getStringPref(context: Context?, prefName: String): String? {
      return context?.let {
        PreferenceManager.getDefaultSharedPreferences(context)?.getString(
            prefName, null)
      }
    }

    /**
     * The instant is stored and converted back in the current system zone, so if the zone changes
     * between save and read the returned local time shifts by the zone difference.
     */
    fun getHolidaysLastUpdate(context: Context?): LocalDateTime? {
      val millisTime = PreferenceManager.getDefaultSharedPreferences(context)?.getLong(PREF_HOLIDAYS_LAST_UPDATE, -1) ?: -1

      return if (millisTime > -1) LocalDateTime.ofInstant(Instant.ofEpochMilli(millisTime), ZoneId.systemDefault()) else null
    }

    /**
     * Interprets dateTime in the system zone before storing it as epoch milliseconds;
     * getHolidaysLastUpdate reverses this step.
     */
    fun setHolidaysLastUpdate(context: Context?, dateTime: LocalDateTime) {
      val prefs = PreferenceManager.getDefaultSharedPreferences(context)
      val timeToSave = dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
      prefs?.edit()?.putLong(
          PREF_HOLIDAYS_LAST_UPDATE, timeToSave)?.apply()
    }

    /**
     * Base URLs of the app's server (primary, then backup) for the holiday and ad-settings
     * downloads. A stored value points them elsewhere, e.g. at the stand-in server in
     * stubs/server; like the defaults it must end with '/'.
     */
    fun getApiBaseUrl(context: Context?): String {
      return PreferenceManager.getDefaultSharedPreferences(context)?.getString(PREF_API_BASE_URL, null)
          ?: "https://app.primary-api.example/www/api/"
    }

    fun getApiBackupUrl(context: Context?): String {
      return PreferenceManager.getDefaultSharedPreferences(context)?.getString(PREF_API_BACKUP_URL, null)
          ?: "https://app.backup-api.example/www/api/"
    }

    /**
     * Both sync flags default to false until a setter stores them.
     */
    fun getSyncGoogleEvents(context: Context?): Boolean {
      return PreferenceManager.getDefaultSharedPreferences(context)?.getBoolean(PREF_SYNC_GOOGLE_EVENTS, false) ?: false
    }

    fun setSyncGoogleEvents(state: Boolean, context: Context?) {
      PreferenceManager.getDefaultSharedPreferences(context)?.edit()?.putBoolean(PREF_SYNC_GOOGLE_EVENTS, state)?.apply()
    }

    fun getSyncBDEvents(context: Context?): Boolean {
      return PreferenceManager.getDefaultSharedPreferences(context)?.getBoolean(PREF_SYNC_BD_EVENTS, false) ?: false
    }

    fun setSyncBDEvents(state: Boolean, context: Context?) {
      PreferenceManager.getDefaultSharedPreferences(context)?.edit()?.putBoolean(PREF_SYNC_BD_EVENTS, state)?.apply()
    }

    /**
     * The stored colour string goes through Color.parseColor. A missing value or one that
     * parseColor rejects with IllegalArgumentException falls back to colorPrimary, or to gray
     * without a context.
     */
    fun getBackgroundColor(context: Context?): Int {
      val defaultColor = context?.resources?.getColor(R.color.colorPrimary) ?: Color.GRAY
      val prefColor = PreferenceManager.getDefaultSharedPreferences(context)?.getString(PREF_COLOR_BG, null)
      return if (prefColor != null) {
        try {
          Color.parseColor(prefColor)
        } catch (e: IllegalArgumentException) {
          e.printStackTrace()
          defaultColor
        }

      } else {
        defaultColor
      }
    }

    /**
     * A leading '#' is added when missing, so "FF0000" is stored as "#FF0000" and
     * getBackgroundColor can parse it.
     */
    fun setBackgroundColor(colorCode: String, context: Context?) {
      val prefsColor = if (colorCode.startsWith("#")) colorCode else "#$colorCode"
      PreferenceManager.getDefaultSharedPreferences(context)?.edit()
          ?.putString(PREF_COLOR_BG, prefsColor)?.commit()

      // Runs after the commit so the widget is notified once the new colour is stored; a null
      // context skips it.
      context?.let { CalendarWidget.notifyWidgetDataChanged(it) }
    }

    /**
     * A null file removes the key, so getBackgroundImage then returns null instead of a parsed
     * empty path.
     */
    fun setBackgroundImage(context: Context?, file: Uri?) {
      if (file == null) {
        PreferenceManager.getDefaultSharedPreferences(context)?.edit()
            ?.remove(PREF_CALENDAR_PHOTO)?.apply()
      } else {
        PreferenceManager.getDefaultSharedPreferences(context)?.edit()
            ?.putString(PREF_CALENDAR_PHOTO, file.toString())?.apply()
      }
    }

    /**
     * Only parses the stored string; whether the URI still points to a readable file is not
     * checked here.
     */
    fun getBackgroundImage(context: Context?): Uri? {
      return PreferenceManager.getDefaultSharedPreferences(context)
          ?.getString(PREF_CALENDAR_PHOTO, null)?.let { filePath ->
        Uri.parse(filePath)
      }
    }

    /**
     * Same parse-or-default path as getBackgroundColor, with date_font_color or white as the
     * default.
     */
    fun getFontColor(context: Context?): Int {
      val defaultColor = context?.resources?.getColor(R.color.date_font_color) ?: Color.WHITE
      val prefColor = PreferenceManager.getDefaultSharedPreferences(context)?.getString(PREF_COLOR_FONT, null)
      return if (prefColor != null) {
        try {
          Color.parseColor(prefColor)
        } catch (e: IllegalArgumentException) {
          e.printStackTrace()
          defaultColor
        }

      } else {
        defaultColor
      }
    }

    fun setFontColor(colorCode: String, context: Context?) {
      val prefsColor = if (colorCode.startsWith("#")) colorCode else "#$colorCode"
      PreferenceManager.getDefaultSharedPreferences(context)?.edit()
          ?.putString(PREF_COLOR_FONT, prefsColor)?.commit()

      context?.let { CalendarWidget.notifyWidgetDataChanged(it) }
    }

    /**
     * Falls back to the platform's dark holo green, or to green without a context.
     */
    fun getEventColor(context: Context?): Int {
      val defaultColor = context?.resources?.getColor(android.R.color.holo_green_dark) ?: Color.GREEN
      val prefColor = PreferenceManager.getDefaultSharedPreferences(context)?.getString(PREF_COLOR_EVENT, null)
      return if (prefColor != null) {
        try {
          Color.parseColor(prefColor)
        } catch (e: IllegalArgumentException) {
          e.printStackTrace()
          defaultColor
        }

      } else {
        defaultColor
      }
    }

    /**
     * Reads the same key as getEventColor; only the default differs, so both return the same
     * colour whenever one is stored.
     */
    fun getAlarmedEventColor(context: Context?): Int {
      val defaultColor = context?.resources?.getColor(R.color.darkBlue) ?: Color.BLUE
      val prefColor = PreferenceManager.getDefaultSharedPreferences(context)?.getString(PREF_COLOR_EVENT, null)
      return if (prefColor != null) {
        try {
          Color.parseColor(prefColor)
        } catch (e: IllegalArgumentException) {
          e.printStackTrace()
          defaultColor
        }

      } else {
        defaultColor
      }
    }

    /**
     * Adds the same '#' as the other colour setters, then notifies CalendarWidget after the
     * commit.
     */
    fun setEventColor(colorCode: String, context: Context?) {
      val colorToSave = if (colorCode.startsWith("#")) colorCode else "#$colorCode"
      PreferenceManager.getDefaultSharedPreferences(context)?.edit()
          ?.putString(PREF_COLOR_EVENT, colorToSave)?.commit()

      context?.let { CalendarWidget.notifyWidgetDataChanged(it) }
    }

    fun getShowWeekNumber(context: Context?): Boolean {
      return PreferenceManager.getDefaultSharedPreferences(context)?.getBoolean(PREF_SHOW_WEEK_NUMBERS, false) ?: false

    }

    /**
     * Uses apply(); a registered helper still calls onShowWeekNumberChanged with the new value.
     */
    fun setShowWeekNumber(state: Boolean, context: Context?) {
      PreferenceManager.getDefaultSharedPreferences(context)?.edit()?.putBoolean(
          PREF_SHOW_WEEK_NUMBERS, state)?.apply()
    }

    /**
     * The day is stored as its ISO number (1 for Monday to 7 for Sunday) and DayOfWeek.of rejects
     * anything else; setFirstDayOfWeek only writes day.value, which keeps it in range. The default
     * comes from Constants.WEEKDAY_START.
     */
    fun getFirstDayOfWeek(context: Context?): DayOfWeek {
      val preferencesValue = PreferenceManager.getDefaultSharedPreferences(context)?.getInt(PREF_FIRST_WEEK_DAY, Constants.WEEKDAY_START.value) ?: Constants.WEEKDAY_START.value
      return DayOfWeek.of(preferencesValue)
    }

    fun setFirstDayOfWeek(day: DayOfWeek, context: Context?) {
      PreferenceManager.getDefaultSharedPreferences(context)?.edit()?.putInt(
          PREF_FIRST_WEEK_DAY, day.value)?.apply()
    }

    /**
     * The stored string is a font family name; getCurrentThemeResId compares it with string
     * resources to choose a theme.
     */
    fun getFontPref(context: Context?): String {
      return PreferenceManager.getDefaultSharedPreferences(context)?.getString(PREF_FONT, "sans-serif-condensed-light") ?: "sans-serif-condensed-light"
    }

    fun setFontPref(fontFamily: String, context: Context?) {
      PreferenceManager.getDefaultSharedPreferences(context)?.edit()?.putString(
          PREF_FONT, fontFamily)?.apply()
    }

    /**
     * Maps the font preference to an app theme. A value equal to the dancing or carrois string
     * resource selects the cursive or Carrois theme, and any other value, or a null context, keeps
     * the Roboto theme.
     */
    fun getCurrentThemeResId(context: Context?): Int {

      var themeId = R.style.RobotoAppTheme

      context?.let {
        val fontFamily = getFontPref(context)

        if (fontFamily == context.getString(R.string.dancing_value)) {
          themeId = R.style.CursiveAppTheme
        } else if (fontFamily == context.getString(R.string.carrois_value)) {
          themeId = R.style.CarroisAppTheme
        }
      }
      return themeId
    }

    /**
     * Uses the same font comparison as getCurrentThemeResId, so the toolbar theme stays matched to
     * the app theme.
     */
    fun getCurrentToolbarThemeResId(context: Context?): Int {

      var themeId = R.style.ToolbarRobotoTheme

      context?.let {
        val fontFamily = getFontPref(context)

        if (fontFamily == context.getString(R.string.dancing_value)) {
          themeId = R.style.ToolbarCursiveTheme
        } else if (fontFamily == context.getString(R.string.carrois_value)) {
          themeId = R.style.ToolbarCarroisTheme
        }
      }
      return themeId
    }

    /**
     * Returns true for every context; the argument is not read.
     */
    fun shouldShowExitDialog(context: Context?): Boolean {
      return true
    }
  }
}
