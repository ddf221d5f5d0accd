package com.dortevex.rishiqing.widget.service

import android.content.Intent
import android.widget.RemoteViewsService

/**
 * Serves the rows of the inspiration list widget.
 */
class InspirationListRemoteViewService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = InspirationListWidgetFactory(applicationContext, intent)
}
