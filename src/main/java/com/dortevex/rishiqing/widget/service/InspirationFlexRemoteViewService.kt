package com.dortevex.rishiqing.widget.service

import android.content.Intent
import android.widget.RemoteViewsService

/**
 * Serves the rows of three of the inspiration flex widget.
 */
class InspirationFlexRemoteViewService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = InspirationFlexWidgetFactory(applicationContext, intent)
}
