package com.privilix.privilix.ui.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import com.privilix.privilix.R
import com.privilix.privilix.ui.activities.SplashScreenActivity

/**
 * The home-screen request widget: a list whose rows come from RequestListWidgetService. A row's tap
 * opens the app from its start, with the row's fill-in intent merged into the click template.
 */
class RequestListWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.widget_request_list)
            views.setRemoteAdapter(R.id.lv_requests, Intent(context, RequestListWidgetService::class.java))
            views.setPendingIntentTemplate(R.id.lv_requests, PendingIntent.getActivity(context, 0,
                Intent(context, SplashScreenActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE))
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
