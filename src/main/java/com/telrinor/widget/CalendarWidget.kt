/*
 * Home-screen widget provider that draws a date header and an event list whose rows come from
 * CalendarWidgetService. Each update rebuilds the views for every widget id, points the list at
 * the service and then tells the list to reload. onUpdate also starts an alarm through
 * AlarmSchedulerService, and notifyWidgetDataChanged lets other code trigger the same path by
 * broadcast.
 */
package com.telrinor.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.RemoteViews
import com.telrinor.LaunchActivity
import com.telrinor.R
import com.telrinor.sync.AlarmSchedulerService
import com.telrinor.util.Constants
import com.telrinor.util.CustomizationHelper
import com.telrinor.util.FormatUtils
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

class CalendarWidget: AppWidgetProvider()
{
    override fun onEnabled(context: Context?)
    {
        super.onEnabled(context)
        Log.d("CalendarWidget", "onEnabled")
        // A null context does nothing; otherwise every existing instance of this provider is
        // refreshed when the first one is placed.
        context?.let {
            with(AppWidgetManager.getInstance(it)) {
                updateWidget(context, this, getAppWidgetIds(ComponentName(it, CalendarWidget::class.java)))
            }
        }
    }

    override fun onUpdate(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetIds: IntArray?)
    {
        Log.d("CalendarWidget", "onUpdate")
        updateWidget(context, appWidgetManager, appWidgetIds)
        context?.let { AlarmSchedulerService.startWidgetUpdateAlarm(it) }
    }

    private fun updateWidget(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetIds: IntArray?)
    {
        appWidgetIds?.let {
            for (widgetId in it)
            {
                val intent = Intent(context, LaunchActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                // All widgets share request code 777 and an equal intent, so they share one
                // PendingIntent, which FLAG_UPDATE_CURRENT keeps current.
                val pIntent = PendingIntent.getActivity(context, 777, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                val rView = RemoteViews("com.telrinor", R.layout.widget_layout)
                rView.setOnClickPendingIntent(R.id.widgetRoot, pIntent)
                val adapter = Intent(context, CalendarWidgetService::class.java).apply {
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                    // Intent equality ignores extras. Copying the intent's own URI into its data
                    // makes the intents for different widget ids unequal, so the system does not
                    // serve one factory to all widgets.
                    data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
                }
                rView.setRemoteAdapter(R.id.listEvents, adapter)
                rView.setTextViewText(R.id.tvTodayText, LocalDate.now().format(DateTimeFormatter.ofPattern(FormatUtils.getWidgetDateFormatPattern(), Constants.getCurrentCountry())))
                rView.setTextColor(R.id.tvTodayText, CustomizationHelper.getFontColor(context))
                rView.setInt(R.id.tvTodayText, "setBackgroundColor", CustomizationHelper.getBackgroundColor(context))
                appWidgetManager?.updateAppWidget(widgetId, rView)
            }
            // Sent once after the loop, so each list's factory runs onDataSetChanged and re-reads
            // the database.
            appWidgetManager?.notifyAppWidgetViewDataChanged(it, R.id.listEvents)
        }
    }

    companion object
    {
        fun notifyWidgetDataChanged(context: Context)
        {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, CalendarWidget::class.java))
            appWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.listEvents)
            // The broadcast reaches onUpdate, which rebuilds the header and restarts the alarm;
            // the call above only reloads the list rows.
            val i = Intent(context, CalendarWidget::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            }
            context.sendBroadcast(i)
        }
    }
}
