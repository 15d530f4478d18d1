package com.privilix.privilix.ui.widgets

import android.content.Intent
import android.widget.RemoteViewsService

import com.privilix.privilix.ui.adapters.RequestListWidgetAdapter

/**
 * Hands the home-screen widget's list its rows: the open requests of RequestListWidgetAdapter.
 */
class RequestListWidgetService : RemoteViewsService() {

    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return RequestListWidgetAdapter(applicationContext)
    }
}
