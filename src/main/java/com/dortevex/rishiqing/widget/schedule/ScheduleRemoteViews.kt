/*
 * Builds the home-screen views for a schedule widget: a seven-day strip, navigation, add, refresh
 * and settings buttons, a login prompt, and a task list that subclasses fill in. The constructor
 * loads this widget's config and wraps the context in its theme. update() reloads the config,
 * redraws everything and then applies login visibility. Every button except settings becomes a
 * broadcast to the subclass's provider that carries the widget id and a WidgetFunction. The public
 * go*, checkedDate and doRefresh methods move selectedDate and redraw the strip, and fetched
 * results come back through dealFetchedIndicator and dealFetchedData.
 */
package com.dortevex.rishiqing.widget.schedule

import android.app.PendingIntent
import android.app.PendingIntent.FLAG_IMMUTABLE
import android.app.PendingIntent.FLAG_UPDATE_CURRENT
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.RemoteViews
import com.dortevex.rishiqing.FlutterPreference
import com.dortevex.rishiqing.MainActivity
import com.dortevex.rishiqing.R
import com.dortevex.rishiqing.widget.Constant
import com.dortevex.rishiqing.widget.DateShowUtils
import com.dortevex.rishiqing.widget.Widget
import com.dortevex.rishiqing.widget.WidgetConfigEntity
import com.dortevex.rishiqing.widget.WidgetConfigRepo
import com.dortevex.rishiqing.widget.WidgetFunction
import com.dortevex.rishiqing.widget.WidgetTheme
import com.dortevex.rishiqing.widget.WidgetType
import com.dortevex.rishiqing.widget.attr
import com.dortevex.rishiqing.widget.color
import com.dortevex.rishiqing.widget.colorAttr
import com.dortevex.rishiqing.widget.formatD
import com.dortevex.rishiqing.widget.lastWeek
import com.dortevex.rishiqing.widget.nextWeek
import com.dortevex.rishiqing.widget.startForeground
import com.dortevex.rishiqing.widget.toYMDDot
import com.dortevex.rishiqing.widget.weekDays
import com.dortevex.rishiqing.widget.weekDaysDay
import com.dortevex.rishiqing.widget.ymd2Date
import com.dortevex.rishiqing.widget.data.DateHasTask
import com.dortevex.rishiqing.widget.data.TaskModel
import es.antonborri.home_widget.HomeWidgetLaunchIntent
import java.util.Date

/**
 * Subclasses supply the layout id, the provider that receives button broadcasts, the settings
 * action, the list template and the list view.
 */
abstract class ScheduleRemoteViews(
    val context: Context,
    val appWidgetId: Int,
    resId: Int
) : RemoteViews(context.packageName, resId) {

    /**
     * Holds the same dotted text form that toYMDDot gives today. Its value is kept between calls
     * on one instance, and it drives the strip, the add extra and the fetch.
     */
    var selectedDate: String
    /**
     * Recomputed on every read, so isToday compares against the current date even after midnight
     * has passed.
     */
    private val today: String
        get() = Date().toYMDDot()
    protected val appWidgetManager: AppWidgetManager by lazy {
        AppWidgetManager.getInstance(context)
    }

    /**
     * Replaced on each update(). refreshAnim and buildBackground read whichever copy was loaded
     * last.
     */
    private var widgetConfig: WidgetConfigEntity
    /**
     * Created once. update() calls setTheme on this same wrapper, so every colour and icon lookup
     * goes through it.
     */
    protected val themeContext: Context

    init {
        selectedDate = today
        widgetConfig = WidgetConfigRepo.loadWidgetConfigure(context, appWidgetId)
        themeContext = ContextThemeWrapper(context, widgetConfig.getTheme())
    }

    /**
     * The config is reloaded first so that the theme and alpha are current. loginStatus runs last
     * so its visibility rules override what buildToday set for iv_today. Nothing is pushed here;
     * the caller must send the views to the AppWidgetManager.
     */
    fun update() {
        widgetConfig = WidgetConfigRepo.loadWidgetConfigure(context, appWidgetId)
        themeContext.setTheme(widgetConfig.getTheme())
        this.initFunction()
        this.loginStatus()
    }

    /**
     * When logged out, the login area and app name show and the week area and function buttons
     * hide. The today button shows only when logged in and the selected date is not today.
     */
    private fun loginStatus() {
        setViewVisibility(R.id.login_area, if (isLogin()) View.GONE else View.VISIBLE)
        setViewVisibility(R.id.weekArea, if (isLogin()) View.VISIBLE else View.GONE)
        setViewVisibility(R.id.tv_app_name, if (isLogin()) View.GONE else View.VISIBLE)
        Constant.functionIds.forEach {
            if (it == R.id.iv_today) {
                setViewVisibility(it, if (isLogin() && !isToday()) View.VISIBLE else View.GONE)
            } else {
                setViewVisibility(it, if (isLogin()) View.VISIBLE else View.GONE)
            }
        }
        // Only logged out: the cached data is shared with the other widgets.
        if (!isLogin()) clearCacheData()
        loginButton()
    }

    /**
     * Notifying the list makes its factory re-query, so the emptied cache shows at once instead of
     * stale tasks.
     */
    private fun clearCacheData() {
        Constant.logOutClear()
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list)
    }

    /**
     * Order matters: the background, then the buttons, then the strip (which also starts a fetch),
     * and last the subclass's list.
     */
    private fun initFunction() {
        buildBackground()
        buildFunction()
        buildDateUI(selectedDate)
        buildDataView()
    }

    private fun initOther() {
        val emptyColor = themeContext.colorAttr(R.attr.wv_emptyTextColor)
        setTextColor(R.id.tv_empty, emptyColor)
    }

    /**
     * Any non-empty token counts as logged in. The token is read fresh on every call, so a
     * sign-out is seen on the next redraw.
     */
    private fun isLogin(): Boolean {
        return FlutterPreference.token.isNotEmpty()
    }

    private fun buildToday() {
        val textColor = themeContext.colorAttr(R.attr.wv_textColor)
        setTextViewText(R.id.tv_date, generateCurrentDate())
        setTextColor(R.id.tv_date, textColor)
        setViewVisibility(R.id.iv_today, if (isToday()) View.GONE else View.VISIBLE)
    }

    private fun isToday(): Boolean {
        return today == selectedDate
    }

    /**
     * Each button passes its own Constant code through generateRequestCode, so no two
     * PendingIntents of one widget collide.
     */
    private fun buildFunction() {
        forward()
        backward()
        backToday()
        addSchedule()
        refreshList()
        setting()
        setPendingTemplate()
        initOther()
    }

    /**
     * The other broadcast buttons follow the same pattern. FLAG_IMMUTABLE is required on newer
     * Android when creating PendingIntents, and FLAG_UPDATE_CURRENT replaces the extras of an
     * existing matching PendingIntent.
     */
    private fun refreshList() {
        val refreshIcon = themeContext.attr(R.attr.wv_refreshing).resourceId
        this.setImageViewResource(R.id.iv_refresh, refreshIcon)
        val refreshIntent = Intent(context, this.getProviderClass())
        refreshIntent.action = Constant.ACTION_FUNCTION
        val refreshBundle = Bundle()
        refreshBundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        refreshBundle.putSerializable(Constant.FUNCTION_ID, WidgetFunction.REFRESH)
        refreshIntent.putExtras(refreshBundle)
        val pendingIntentRefresh = PendingIntent.getBroadcast(
            context,
            generateRequestCode(Constant.R_REFRESH),
            refreshIntent,
            FLAG_IMMUTABLE or FLAG_UPDATE_CURRENT
        )
        this.setOnClickPendingIntent(R.id.iv_refresh, pendingIntentRefresh)
    }

    /**
     * Only wires the click. Whether tv_login shows is decided in loginStatus.
     */
    private fun loginButton() {
        val intent = Intent(context, this.getProviderClass())
        intent.action = Constant.ACTION_FUNCTION
        val bundle = Bundle()
        bundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        bundle.putSerializable(Constant.FUNCTION_ID, WidgetFunction.LOGIN)
        intent.putExtras(bundle)
        val pendingIntentLogin = PendingIntent.getBroadcast(
            context,
            generateRequestCode(Constant.R_LOGIN),
            intent,
            FLAG_IMMUTABLE or FLAG_UPDATE_CURRENT
        )
        this.setOnClickPendingIntent(R.id.tv_login, pendingIntentLogin)
    }

    private fun addSchedule() {
        val addIcon = themeContext.attr(R.attr.wv_addTodo).resourceId
        this.setImageViewResource(R.id.iv_add, addIcon)
        val addIntent = Intent(context, this.getProviderClass())
        addIntent.action = Constant.ACTION_FUNCTION
        val addBundle = Bundle()
        addBundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        addBundle.putSerializable(Constant.FUNCTION_ID, WidgetFunction.ADD)
        // Captures selectedDate as it stands when the buttons are built. goLastWeek and similar
        // methods do not rebuild this intent, but goAddSchedule reads the field itself.
        addBundle.putSerializable(Constant.APP_WIDGET_DATE, selectedDate)
        addIntent.putExtras(addBundle)
        val pendingIntentAdd = PendingIntent.getBroadcast(
            context,
            generateRequestCode(Constant.R_ADD),
            addIntent,
            FLAG_IMMUTABLE or FLAG_UPDATE_CURRENT
        )
        this.setOnClickPendingIntent(R.id.iv_add, pendingIntentAdd)
    }

    private fun backToday() {
        val iconToday = themeContext.attr(R.attr.wv_todayIcon).resourceId
        this.setImageViewResource(R.id.iv_today, iconToday)
        val todayIntent = Intent(context, this.getProviderClass())
        todayIntent.action = Constant.ACTION_FUNCTION
        val todayBundle = Bundle()
        todayBundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        todayBundle.putSerializable(Constant.FUNCTION_ID, WidgetFunction.TODAY)
        todayIntent.putExtras(todayBundle)
        val pendingIntentToday = PendingIntent.getBroadcast(
            context,
            generateRequestCode(Constant.R_TODAY),
            todayIntent,
            FLAG_IMMUTABLE or FLAG_UPDATE_CURRENT
        )
        this.setOnClickPendingIntent(R.id.iv_today, pendingIntentToday)
    }

    private fun backward() {
        val backIcon = themeContext.attr(R.attr.wv_back).resourceId
        this.setImageViewResource(R.id.iv_left, backIcon)
        val backwardIntent = Intent(context, this.getProviderClass())
        backwardIntent.action = Constant.ACTION_FUNCTION
        val backwardBundle = Bundle()
        backwardBundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        backwardBundle.putSerializable(Constant.FUNCTION_ID, WidgetFunction.BACKWARD)
        backwardIntent.putExtras(backwardBundle)
        val pendingIntentBackward = PendingIntent.getBroadcast(
            context,
            generateRequestCode(Constant.R_BACKWARD),
            backwardIntent,
            FLAG_IMMUTABLE or FLAG_UPDATE_CURRENT
        )
        this.setOnClickPendingIntent(R.id.iv_left, pendingIntentBackward)
    }

    private fun forward() {
        val forwardIcon = themeContext.attr(R.attr.wv_pre).resourceId
        this.setImageViewResource(R.id.iv_right, forwardIcon)
        val forwardIntent = Intent(context, this.getProviderClass())
        forwardIntent.action = Constant.ACTION_FUNCTION
        val forwardBundle = Bundle()
        forwardBundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        forwardBundle.putSerializable(Constant.FUNCTION_ID, WidgetFunction.FORWARD)
        forwardIntent.putExtras(forwardBundle)
        val pendingIntentForward = PendingIntent.getBroadcast(
            context,
            generateRequestCode(Constant.R_FORWARD),
            forwardIntent,
            FLAG_IMMUTABLE or FLAG_UPDATE_CURRENT
        )
        this.setOnClickPendingIntent(R.id.iv_right, pendingIntentForward)
    }

    private fun setting() {
        val settingIcon = themeContext.attr(R.attr.wv_setIcon).resourceId
        this.setImageViewResource(R.id.iv_settings, settingIcon)
        // The intent is implicit, built from the subclass's action string, and starts an activity
        // instead of broadcasting. It still gets its own request code.
        val settingIntent = Intent(this.getSettingAction())
        val bundle = Bundle()
        bundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        settingIntent.putExtras(bundle)
        val pendingIntentSetting = PendingIntent.getActivity(
            context,
            generateRequestCode(Constant.R_SETTING),
            settingIntent,
            FLAG_IMMUTABLE or FLAG_UPDATE_CURRENT
        )
        this.setOnClickPendingIntent(R.id.iv_settings, pendingIntentSetting)
    }

    /**
     * The cell's view id serves as the request-code target, so each of the seven cells keeps its
     * own date extra instead of sharing one PendingIntent.
     */
    private fun bindClick(viewId: Int, date: String?) {
        val labelIntent = Intent(context, this.getProviderClass())
        labelIntent.action = Constant.ACTION_FUNCTION
        val labelBundle = Bundle()
        labelBundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        labelBundle.putSerializable(Constant.FUNCTION_ID, WidgetFunction.DATE)
        labelBundle.putString(Constant.APP_WIDGET_DATE, date)
        labelIntent.putExtras(labelBundle)
        val pendingIntentLabel = PendingIntent.getBroadcast(
            context,
            generateRequestCode(viewId),
            labelIntent,
            FLAG_IMMUTABLE or FLAG_UPDATE_CURRENT
        )
        this.setOnClickPendingIntent(viewId, pendingIntentLabel)
    }

    private fun generateCurrentDate(): String {
        return DateShowUtils.singleDateFormat(selectedDate)
    }

    /**
     * The parameter shadows the field, and a null date falls back to the current date. The fetch
     * starts first but does nothing when logged out.
     */
    private fun buildDateUI(selectedDate: String?) {
        fetchData(selectedDate)
        buildWeekNumber()
        buildToday()
        val dateObj = selectedDate?.ymd2Date() ?: Date()
        val weekStrings = dateObj.weekDaysDay()
        val weekDate = dateObj.weekDays()
        val todayDay = today
        // This is a day-of-month string, compared against the weekDaysDay labels to find the
        // highlighted cell.
        val selectedDay = dateObj.formatD()
        val defDayColor = themeContext.colorAttr(R.attr.wv_textColor)
        // Today is matched by its whole date, the selected day (always in the shown week) by its
        // day of month. The Constant id arrays are indexed in step with weekDaysDay()/weekDays(),
        // so none may be longer than those lists.
        Constant.tvWeeks.forEachIndexed { index, viewId ->
            val isCurrentDay = todayDay == weekDate[index].toYMDDot()
            val isSelectedDay = selectedDay == weekStrings[index]
            // "今" replaces the number on the cell that is today.
            val weekStr = if (isCurrentDay) "今" else weekStrings[index]
            val colorDay =
                if (isSelectedDay) themeContext.color(R.color.white) else defDayColor
            this.setTextViewText(viewId, weekStr)
            this.setTextColor(viewId, colorDay)
        }
        // The selected cell gets the round primary background, and the others get an empty image.
        // Every cell is rebound to its own date on each redraw.
        Constant.ivWeeks.forEachIndexed { index, viewId ->
            val bgId = if (selectedDay == weekStrings[index]) R.drawable.ic_round_primary
            else R.drawable.ic_empty
            this.setInt(viewId, "setImageResource", bgId)
            bindClick(viewId, weekDate[index].toYMDDot())
        }
        // Indicators come from the shared Widget cache, so they can lag until dealFetchedIndicator
        // stores fresh results.
        Constant.ivIndicators.forEachIndexed { index, viewId ->
            val indicatorDate = weekDate.map { it.toYMDDot() }[index]
            this.setViewVisibility(viewId, if (Widget.hasIndicator(indicatorDate)) View.VISIBLE else View.GONE)
        }
    }

    /**
     * The label order follows the week-start preference. weekDayIds is indexed into seven-entry
     * arrays, so it must hold at most seven ids.
     */
    private fun buildWeekNumber() {
        val weekNumColor = themeContext.colorAttr(R.attr.wv_weekColor)
        val weekStartSunday = arrayOf("日", "一", "二", "三", "四", "五", "六")
        val weekStartMonday = arrayOf("一", "二", "三", "四", "五", "六", "日")
        var dayArray = weekStartMonday
        if (FlutterPreference.isWeekStartSunday()) {
            dayArray = weekStartSunday
        }
        Constant.weekDayIds.forEachIndexed { index, weekDayId ->
            this.setTextViewText(weekDayId, dayArray[index])
            this.setTextColor(weekDayId, weekNumColor)
        }
    }

    private fun buildBackground() {
        val backgroundRes = themeContext.attr(R.attr.wv_background).resourceId
        this.setImageViewResource(R.id.iv_background, backgroundRes)
        // The config alpha is a percentage scaled to 0–255 with integer division. For example, 60
        // gives 60 * 255 / 100 = 153, and 100 gives 255.
        this.setInt(
            R.id.iv_background,
            "setImageAlpha",
            widgetConfig.alpha * 255 / 100
        )
    }

    /**
     * Only the strip is redrawn and a fetch started. The caller must push the views, and the add
     * button's extra keeps its older date.
     */
    fun goLastWeek() {
        selectedDate = selectedDate.lastWeek()
        buildDateUI(selectedDate)
    }

    fun goNextWeek() {
        selectedDate = selectedDate.nextWeek()
        buildDateUI(selectedDate)
    }

    fun goToday() {
        selectedDate = today
        buildDateUI(selectedDate)
    }

    /**
     * Builds the launch URI from the current field, so it follows navigation even when the add
     * intent's extra is older. It opens MainActivity through the home_widget launch intent.
     */
    fun goAddSchedule() {
        val launchUri = "widget://taskcreate?date=${selectedDate}"
        HomeWidgetLaunchIntent.getActivity(
            context,
            MainActivity::class.java,
            Uri.parse(launchUri)
        ).send()
    }

    /**
     * Only starts a fetch. The results arrive later through the dealFetched methods.
     */
    fun doRefresh() {
        this.fetchData(selectedDate)
    }

    /**
     * The new options are ignored. The background is reapplied with the config already held,
     * without reloading it.
     */
    fun onOptionsChanged(newOptions: Bundle) {
        this.buildBackground()
    }

    /**
     * Called during buildFunction, after the buttons are wired.
     */
    abstract fun setPendingTemplate()
    abstract fun getSettingAction(): String
    /**
     * Every broadcast built here targets this class.
     */
    abstract fun getProviderClass(): Class<*>

    /**
     * Request codes keep each widget's and each button's PendingIntent separate. Intents with the
     * same component and action that differ only in extras count as equal, so a shared code would
     * make FLAG_UPDATE_CURRENT overwrite one button's extras with another's. The result is target
     * for id 0, target * 100 for id 1, and the id above the target's bits otherwise, so no two
     * widgets meet; for example, id 7 with refresh (256) gives 7 * 65536 + 256 = 459008.
     */
    fun generateRequestCode(target: Int): Int {
        if (appWidgetId == 0) {
            return target
        }
        if (appWidgetId == 1) {
            return target * 100
        }
        return (appWidgetId shl 16) + target
    }

    /**
     * Redraws the weekday labels and the strip so both follow the new start day.
     */
    fun weekStartChanged() {
        this.buildDateUI(selectedDate)
    }

    /**
     * A null date is ignored, which keeps the previous selection and skips the redraw.
     */
    fun checkedDate(date: String?) {
        date?.let {
            selectedDate = it
            this.buildDateUI(it)
        }
    }

    /**
     * Opens the app with no URI, unlike goAddSchedule.
     */
    fun doSignIn() {
        HomeWidgetLaunchIntent.getActivity(
            context,
            MainActivity::class.java
        ).send()
    }

    /**
     * Sends the widget id, the SCHEDULE type and the date, which may be null, to
     * SimpleWidgetService. It is a no-op when logged out.
     */
    private fun fetchData(selectedDate: String?) {
        if (isLogin().not()) return
        val intent = Intent(context, SimpleWidgetService::class.java)
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        intent.putExtra(Constant.KEY_WIDGET_TYPE, WidgetType.SCHEDULE)
        intent.putExtra(Constant.APP_WIDGET_DATE, selectedDate)
        context.startForeground(intent)
    }

    /**
     * The shared cache is updated before the indicators are read, so hasIndicator sees the new
     * data. The week is computed from the date passed in, not from the field, and the views are
     * pushed immediately.
     */
    fun dealFetchedIndicator(selectedDate: String, dateHasTaskList: List<DateHasTask>) {
        Widget.updateDateIndicator(dateHasTaskList)
        val weekDate = selectedDate.ymd2Date().weekDays().map { it.toYMDDot() }
        Constant.ivIndicators.forEachIndexed { index, viewId ->
            this.setViewVisibility(viewId, if (Widget.hasIndicator(weekDate[index])) View.VISIBLE else View.GONE)
        }
        appWidgetManager.updateAppWidget(appWidgetId, this)
    }

    /**
     * Each spinner shows only for its own theme, and the refresh icon hides whenever isShow is
     * true. With a theme that is neither LIGHT nor DARK, showing therefore leaves neither a
     * spinner nor the icon visible.
     */
    fun refreshAnim(isShow: Boolean) {
        if (isLogin().not()) return
        val isLightVisible = isShow && widgetConfig.theme == WidgetTheme.LIGHT
        val isDarkVisible = isShow && widgetConfig.theme == WidgetTheme.DARK
        this.setViewVisibility(R.id.progress_refresh_light, if (isLightVisible) View.VISIBLE else View.GONE)
        this.setViewVisibility(R.id.iv_refresh, if (isShow) View.GONE else View.VISIBLE)
        this.setViewVisibility(R.id.progress_refresh_dark, if (isDarkVisible) View.VISIBLE else View.GONE)
        appWidgetManager.updateAppWidget(appWidgetId, this)
    }

    /**
     * Receives the fetched tasks for the subclass to put into its list.
     */
    abstract fun dealFetchedData(dataList: List<TaskModel>)

    /**
     * Called last in initFunction, once the strip and buttons are built.
     */
    abstract fun buildDataView()
}
