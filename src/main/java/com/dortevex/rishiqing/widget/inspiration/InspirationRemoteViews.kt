/*
 * Base RemoteViews for an inspiration list widget. Subclasses supply the layout, the provider
 * class that receives button broadcasts, the settings action and the list content; this class
 * draws the shared header, background and login state. update reloads the stored configuration for
 * the widget id, rethemes, rebuilds the background, buttons and data view, then applies the login
 * state. Each button either sends a broadcast to the provider or opens settings, with a request
 * code scaled by widget id. Refreshing starts SimpleWidgetService, and refreshAnim swaps the
 * refresh icon for a spinner and pushes the views at once.
 */
package com.dortevex.rishiqing.widget.inspiration

import android.app.PendingIntent
import android.app.PendingIntent.FLAG_IMMUTABLE
import android.app.PendingIntent.FLAG_UPDATE_CURRENT
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.RemoteViews

import com.dortevex.rishiqing.FlutterPreference
import com.dortevex.rishiqing.MainActivity
import com.dortevex.rishiqing.R
import com.dortevex.rishiqing.widget.Constant
import com.dortevex.rishiqing.widget.WidgetConfigEntity
import com.dortevex.rishiqing.widget.WidgetConfigRepo
import com.dortevex.rishiqing.widget.WidgetFunction
import com.dortevex.rishiqing.widget.WidgetTheme
import com.dortevex.rishiqing.widget.WidgetType
import com.dortevex.rishiqing.widget.attr
import com.dortevex.rishiqing.widget.colorAttr
import com.dortevex.rishiqing.widget.data.InspirationEntity
import com.dortevex.rishiqing.widget.schedule.SimpleWidgetService
import com.dortevex.rishiqing.widget.startForeground

import es.antonborri.home_widget.HomeWidgetLaunchIntent

/**
 * Subclasses pass their layout id through to RemoteViews. appWidgetId selects both the stored
 * configuration and the widget that updates go to.
 */
abstract class InspirationRemoteViews constructor(val context: Context, val appWidgetId: Int, resId: Int) : RemoteViews(context.packageName, resId) {
    protected val appWidgetManager: AppWidgetManager by lazy {
        AppWidgetManager.getInstance(context)
    }
    /**
     * Read once at construction so that themeContext starts with the right theme; update reads it
     * again before each rebuild.
     */
    private var widgetConfig: WidgetConfigEntity = WidgetConfigRepo.loadWidgetConfigure(context, appWidgetId)
    /**
     * Drawables and colours resolved through attr and colorAttr come from this themed context, so
     * light and dark themes pick different resources.
     */
    protected val themeContext: Context = ContextThemeWrapper(context, widgetConfig.getTheme())

    fun update() {
        widgetConfig = WidgetConfigRepo.loadWidgetConfigure(context, appWidgetId)
        // Applies the reloaded theme so that later lookups use it, even when it changed since
        // construction.
        themeContext.setTheme(widgetConfig.getTheme())
        // Login state is applied last, after the buttons and data view are built, so it can hide
        // or show them and clear cached data.
        initFunction()
        loginStatus()
    }

    private fun loginStatus()  {
        // Logged out, this shows the login area and hides the empty text and every view in
        // Constant.functionIds; logged in, it does the reverse. Login is judged by a non-empty
        // FlutterPreference token.
        setViewVisibility(R.id.login_area, if (isLogin()) View.GONE else View.VISIBLE)
        setViewVisibility(R.id.tv_empty, if (isLogin()) View.VISIBLE else View.GONE)
        Constant.functionIds.forEach {
            setViewVisibility(it, if (isLogin()) View.VISIBLE else View.GONE)
        }
        // Logged out, the cached data of every widget is dropped and the list asked to reload it;
        // logged in, it stays, as it is shared with the other widgets.
        if (!isLogin()) clearCacheData()
        loginButton()
    }

    private fun clearCacheData() {
        Constant.logOutClear()
        // Asks the host to reload the list for this widget only, so it picks up the cleared data.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list)
    }

    private fun initFunction() {
        buildBackground()
        buildFunction()
        buildDataView()
    }

    private fun initOther() {
        // The empty-list text colour comes from the current theme.
        setTextColor(R.id.tv_empty, themeContext.colorAttr(R.attr.wv_emptyTextColor))
    }

    private fun isLogin(): Boolean {
        return FlutterPreference.token.isNotEmpty()
    }

    /**
     * 背景
     */
    private fun buildBackground() {
        setImageViewResource(R.id.iv_background, themeContext.attr(R.attr.wv_background).resourceId)
        // Maps the 0 to 100 alpha to 0 to 255 with integer division, e.g. 60 gives 153 and 50
        // gives 127.
        setInt(R.id.iv_background, "setImageAlpha", widgetConfig.alpha * 255 / 100)
    }

    /**
     * 功能
     */
    private fun buildFunction() {
        // fetchData runs last, after every click target is set, and does nothing when logged out.
        add()
        refreshList()
        setting()
        setPendingTemplate()
        initOther()
        fetchData()
    }

    private fun loginButton() {
        // Login is sent as a broadcast to the subclass's provider class rather than opening an
        // activity. The intent carries the widget id and the LOGIN function id in its extras.
        val login = Intent(context, providerClass).apply {
            action = Constant.ACTION_FUNCTION
            val bundle = Bundle().apply {
                putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                putSerializable(Constant.FUNCTION_ID, WidgetFunction.LOGIN)
            }
            this.putExtras(bundle)
        }
        // Extras do not make two PendingIntents differ. The request code, scaled by widget id,
        // keeps one widget's intent from being overwritten by another's under FLAG_UPDATE_CURRENT.
        val loginPendingIntent = PendingIntent.getBroadcast(context, generateRequestCode(Constant.R_LOGIN), login, FLAG_UPDATE_CURRENT or FLAG_IMMUTABLE)

        setOnClickPendingIntent(R.id.tv_login, loginPendingIntent)
    }

    /**
     * 顶部添加功能
     */
    private fun add() {
        setImageViewResource(R.id.iv_add, themeContext.attr(R.attr.wv_addTodo).resourceId)
        // Same broadcast pattern as login, with the ADD function id and its own request code.
        val add = Intent(context, providerClass).apply {
            action = Constant.ACTION_FUNCTION
            val bundle = Bundle().apply {
                putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                putSerializable(Constant.FUNCTION_ID, WidgetFunction.ADD)
            }
            this.putExtras(bundle)
        }
        val addPendingIntent = PendingIntent.getBroadcast(context, generateRequestCode(Constant.R_ADD), add, FLAG_UPDATE_CURRENT or FLAG_IMMUTABLE)
        setOnClickPendingIntent(R.id.iv_add, addPendingIntent)
    }

    /**
     * 顶部刷新功能
     */
    private fun refreshList() {
        setImageViewResource(R.id.iv_refresh, themeContext.attr(R.attr.wv_refreshing).resourceId)
        // Same broadcast pattern, with the REFRESH function id.
        val refresh = Intent(context, providerClass).apply {
            action = Constant.ACTION_FUNCTION
            val bundle = Bundle().apply {
                putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                putSerializable(Constant.FUNCTION_ID, WidgetFunction.REFRESH)
            }
            this.putExtras(bundle)
        }
        val refreshPendingIntent = PendingIntent.getBroadcast(context, generateRequestCode(Constant.R_REFRESH), refresh, FLAG_UPDATE_CURRENT or FLAG_IMMUTABLE)
        setOnClickPendingIntent(R.id.iv_refresh, refreshPendingIntent)
    }

    /**
     * 顶部设置功能
     */
    private fun setting() {
        setImageViewResource(R.id.iv_settings, themeContext.attr(R.attr.wv_setIcon).resourceId)
        // An implicit intent with the subclass's action, opened as an activity. The widget id goes
        // under EXTRA_APPWIDGET_ID, the key InspirationListConfigureActivity reads.
        val setting = Intent(settingAction).apply {
            val bundle = Bundle().apply {
                putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            this.putExtras(bundle)
        }
        val settingPendingIntent = PendingIntent.getActivity(context, generateRequestCode(Constant.R_SETTING), setting, FLAG_UPDATE_CURRENT or FLAG_IMMUTABLE)
        setOnClickPendingIntent(R.id.iv_settings, settingPendingIntent)
    }

    /**
     * 功能
     */
    abstract fun setPendingTemplate()

    fun doRefresh() {
        fetchData()
    }

    private fun fetchData() {
        if (!isLogin()) {
            return
        }
        // Loading is handed to SimpleWidgetService, which receives the widget id and the
        // INSPIRATION type, through the startForeground extension.
        val intent = Intent(context, SimpleWidgetService::class.java)
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        intent.putExtra(Constant.KEY_WIDGET_TYPE, WidgetType.INSPIRATION)
        context.startForeground(intent)
    }

    @Throws(PendingIntent.CanceledException::class)
    fun doSignIn() {
        // getActivity builds a PendingIntent for MainActivity and send fires it; send throws
        // CanceledException if that intent was cancelled.
        HomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java)
            .send()
    }

    abstract fun buildDataView()

    abstract fun updateAdapter()

    abstract fun updateAdapter(inspiration: InspirationEntity)

    /**
     * Receiver of the add, refresh and login broadcasts.
     */
    abstract val providerClass: Class<*>

    /**
     * Action of the settings activity intent.
     */
    abstract val settingAction: String

    /**
     * Receives the loaded entries; how they are shown is left to the subclass.
     */
    abstract fun dealFetchedData(dataList: List<InspirationEntity>)

    fun refreshAnim(isShow: Boolean) {
        if (!isLogin()) {
            return
        }
        // Only the spinner matching the theme shows, and iv_refresh hides while a spinner is
        // shown. With isShow false, both spinners hide and the icon returns.
        val showLight = isShow && widgetConfig.theme == WidgetTheme.LIGHT
        val showDark = isShow && widgetConfig.theme == WidgetTheme.DARK
        setViewVisibility(R.id.progress_refresh_light, if (showLight) View.VISIBLE else View.GONE)
        setViewVisibility(R.id.iv_refresh, if (isShow) View.GONE else View.VISIBLE)
        setViewVisibility(R.id.progress_refresh_dark, if (showDark) View.VISIBLE else View.GONE)
        // Pushes these views straight away rather than waiting for the next update.
        appWidgetManager.updateAppWidget(appWidgetId, this)
    }

    /**
     * Scales a function bit by widget id. Id 0 keeps the bit, id 1 multiplies by 100, and any
     * other id stands above the bits, so no two widgets meet, e.g. id 5 with add gives
     * 5 * 65536 + 128 = 327808.
     */
    fun generateRequestCode(target: Int): Int {
        // For example, target 3 gives 3 for id 0, 300 for id 1, and 2 * 65536 + 3 = 131075 for id
        // 2.
        return when(appWidgetId) {
            0 -> target
            1 -> target * 100
            else -> (appWidgetId shl 16) + target
        }
    }
}
