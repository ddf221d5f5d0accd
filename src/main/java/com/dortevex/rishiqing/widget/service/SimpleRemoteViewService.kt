package com.dortevex.rishiqing.widget.service

import android.content.Intent
import android.widget.RemoteViewsService

/**
 * Serves the task rows of the single-day schedule widget.
 */
class SimpleRemoteViewService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = SimpleWidgetFactory(applicationContext, intent)
}
