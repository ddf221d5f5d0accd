package com.dortevex.rishiqing.start

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.blankj.utilcode.util.SPUtils
import com.bumptech.glide.Glide
import com.dortevex.rishiqing.MainActivity
import com.dortevex.rishiqing.R
import com.dortevex.rishiqing.widget.Constant
import com.dortevex.rishiqing.widget.manager.RemoteViewStore
import com.dortevex.rishiqing.sharePreferenceName
import com.dortevex.rishiqing.widget.schedule.SimpleWidgetService
import com.dortevex.rishiqing.widget.service.SimpleRemoteViewService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import plannerserver.PlannerServer

/**
 * Plays the launcher's and Android's part for the widgets under Robolectric: places them, runs the
 * services they start and their list factories, and sends their PendingIntents as a launcher does.
 */
class WidgetHost(val server: PlannerServer) {
    val app = RuntimeEnvironment.getApplication()
    val manager: AppWidgetManager = AppWidgetManager.getInstance(app)

    init {
        // Robolectric keeps one class loader for many tests: give each a fresh process's singletons.
        (SPUtils::class.java.getDeclaredField("SP_UTILS_MAP").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        listOf(RemoteViewStore.simpleViewMap, RemoteViewStore.fourViewMap, RemoteViewStore.inspirationListMap, RemoteViewStore.inspirationFlexMap).forEach { it.clear() }
        Constant.logOutClear()
        Glide.tearDown()
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** What the Flutter side writes once the user has logged in; an empty token is logged out. */
    fun login(token: String = "demo-token", weekStart: Long = 1) {
        app.getSharedPreferences(sharePreferenceName, 0).edit().putString("flutter.token", token)
            .putString("flutter.customServerAddress", server.address).putLong("flutter.weekStart", weekStart).commit()
    }

    fun place(provider: Class<out AppWidgetProvider>, layout: Int): Int =
        shadowOf(manager).createWidgets(provider, layout, 1)[0].also { settle() }

    fun view(widgetId: Int): View = shadowOf(manager).getViewFor(widgetId)

    /** Runs every service that was started, and waits for the work they hand to other threads. */
    fun settle() {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            // Read before the looper runs, so what the last worker posted is run before returning.
            val busy = Thread.getAllStackTraces().keys.any { it.isAlive && isWorker(it) }
            shadowOf(Looper.getMainLooper()).idle()
            val intent = shadowOf(app).nextStartedService
            when {
                intent != null -> Robolectric.buildService(SimpleWidgetService::class.java, intent).create().startCommand(0, 1)
                busy -> Thread.sleep(50)
                else -> return
            }
        }
    }

    private fun isWorker(thread: Thread) = thread.name.startsWith("Thread-") ||
        (thread.name.startsWith("pool-") && thread.state != Thread.State.WAITING) ||
        (thread.name.startsWith("glide-") && thread.state == Thread.State.RUNNABLE)

    /** The rows a list service serves to the widget, as the launcher asks its factory for them. */
    fun rows(service: Class<out RemoteViewsService>, widgetId: Int): List<RemoteViews> {
        val intent = Intent(app, service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        val factory = Robolectric.buildService(service, intent).create().get().onGetViewFactory(intent)
        factory.onCreate()
        factory.onDataSetChanged()
        return (0 until factory.count).map { factory.getViewAt(it)!! }
    }

    fun show(row: RemoteViews): View = row.apply(app, FrameLayout(app))

    /** The image that a task row of a single-day widget shows as its checkbox. */
    fun checkbox(widgetId: Int, row: Int): Int =
        shadowOf(show(rows(SimpleRemoteViewService::class.java, widgetId)[row]).findViewById<ImageView>(R.id.iv_checkbox).drawable).createdFromResId

    /** A tap on a button of the widget. */
    fun click(widgetId: Int, viewId: Int) = click(view(widgetId).findViewById(viewId))

    fun click(view: View) {
        view.performClick()
        settle()
    }

    /** A tap on a view of a list row: the row's fill-in intent sent through the list's template. */
    fun click(widgetId: Int, row: RemoteViews, viewId: Int) {
        val template = view(widgetId).findViewById<ListView>(R.id.widget_list).tag as PendingIntent
        template.send(app, 0, fillIn(row, viewId))
        settle()
    }

    /** The fill-in intent a row holds for one of its views; the last one set wins. */
    private fun fillIn(row: RemoteViews, viewId: Int): Intent = (row.field("mActions") as List<*>)
        .last { it!!.javaClass.simpleName == "SetOnClickResponse" && it.field("mViewId") == viewId }!!
        .field("mResponse")!!.field("mFillIntent") as Intent

    private fun Any.field(name: String): Any? {
        var type: Class<*>? = javaClass
        while (type != null) {
            type.declaredFields.find { it.name == name }?.let { it.isAccessible = true; return it.get(this) }
            type = type.superclass
        }
        error("no field $name")
    }
}
