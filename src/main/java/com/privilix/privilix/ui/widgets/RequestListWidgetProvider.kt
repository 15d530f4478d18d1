package com.privilix.privilix.ui.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import com.privilix.privilix.R

/**
 * The home-screen request widget: a list whose rows come from RequestListWidgetService.
 */
class RequestListWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.widget_request_list)
            views.setRemoteAdapter(R.id.lv_requests, Intent(context, RequestListWidgetService::class.java))
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
