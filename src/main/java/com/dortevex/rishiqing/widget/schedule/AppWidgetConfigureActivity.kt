/*
 * Configures a single schedule home-screen widget before the host places it. It reads the widget
 * id from the launching intent and loads that widget's stored config. It then draws a live preview
 * from that config using sample tasks. The theme radio buttons and the transparency seek bar
 * change the shared config object, and each change rebuilds the whole preview. Pressing done saves
 * the config, asks the provider to redraw the real widget and returns RESULT_OK with the id; any
 * other exit keeps the RESULT_CANCELED set in onCreate.
 */
package com.dortevex.rishiqing.widget.schedule

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView

import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.ScreenUtils
import com.dortevex.rishiqing.FlutterPreference
import com.dortevex.rishiqing.R
import com.dortevex.rishiqing.widget.Constant
import com.dortevex.rishiqing.widget.OnSignleClickListener
import com.dortevex.rishiqing.widget.WidgetConfigEntity
import com.dortevex.rishiqing.widget.WidgetConfigRepo
import com.dortevex.rishiqing.widget.WidgetTheme
import com.dortevex.rishiqing.widget.adapter.ScheduleAdapter
import com.dortevex.rishiqing.widget.data.TaskModel
import com.dortevex.rishiqing.widget.attr
import com.dortevex.rishiqing.widget.color
import com.dortevex.rishiqing.widget.colorAttr
import com.dortevex.rishiqing.widget.dip
import com.dortevex.rishiqing.widget.formatD
import com.dortevex.rishiqing.widget.goneOrVisible
import com.dortevex.rishiqing.widget.onCheckedChange
import com.dortevex.rishiqing.widget.onProgressChange
import com.dortevex.rishiqing.widget.imageResource
import com.dortevex.rishiqing.widget.textColor
import com.dortevex.rishiqing.widget.weekDaysDay

import java.util.Date

class AppWidgetConfigureActivity : Activity() {

    /**
     * Falls back to INVALID_APPWIDGET_ID when there is no intent, no extras or no id extra, so the
     * check in onCreate covers all three cases.
     */
    private val appWidgetId by lazy { intent?.extras?.getInt( AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) ?: AppWidgetManager.INVALID_APPWIDGET_ID }
    /**
     * Loaded once, on first access; the preview controls change this same instance, and syncConfig
     * saves it.
     */
    private val config: WidgetConfigEntity by lazy { WidgetConfigRepo.loadWidgetConfigure(this, appWidgetId) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cancelled is set first so that leaving by back or any path other than done tells the
        // host to drop the new widget.
        setResult(Activity.RESULT_CANCELED)
        setContentView(R.layout.appwidget_configure)
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
        }
        findViewById<TextView>(R.id.headline).text = "桌面小部件设置"
        setupPreview()
        findViewById<View>(R.id.tv_done).setOnClickListener(object: OnSignleClickListener() {
            override fun onNoDoubleClick(v: View?) {
                v ?: return
                syncConfig()
            }
        })
    }

    /**
     * The config is saved before the provider is asked to redraw this widget. The result intent
     * echoes the widget id, as the app widget configuration contract requires.
     */
    private fun syncConfig() {
        WidgetConfigRepo.saveConfigPref(this, appWidgetId, config)
        val mgr = AppWidgetManager.getInstance( this)
        WidgetSingleScheduleProvider.updateAppWidget(this, mgr, appWidgetId)
        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        setResult(Activity.RESULT_OK, resultValue)
        finishAndRemoveTask()
    }

    private fun setupPreview() {
        // The theme must be applied before the colorAttr and attr lookups below and in the setup
        // methods, so they resolve against the chosen light or dark theme.
        setTheme(config.getTheme())
        val mContext: Context = this@AppWidgetConfigureActivity
        val bgColor: Int = mContext.colorAttr(R.attr.wv_bgColor)
        // The stored alpha is a percentage from 0 to 100, scaled to a fraction: for example, 80
        // becomes 0.8 opacity for the background colour.
        val alphaBgColor = ColorUtils.setAlphaComponent(bgColor, (config.alpha / 100.0f))
        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.RECTANGLE
        drawable.color = ColorStateList.valueOf(alphaBgColor)
        drawable.cornerRadius = mContext.dip(12.0f)
        drawable.setStroke(mContext.dip(0.5f).toInt(), mContext.color(R.color.content_divider))
        drawable.setSize(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenWidth())
        findViewById<View>( R.id.widget_root).background = drawable
        // Every section is redrawn on each call, so one change to the config refreshes the icons,
        // week labels, days, list and controls together.
        setupFunction()
        setupWeek()
        setupDay()
        setupData()
        setupTheme()
    }


    private fun setupFunction() {
        val mContext: Context = this@AppWidgetConfigureActivity
        findViewById<ImageView>(R.id.iv_left).imageResource = mContext.attr(R.attr.wv_back).resourceId
        findViewById<TextView>(R.id.tv_date).textColor = mContext.colorAttr(R.attr.wv_textColor)
        findViewById<ImageView>(R.id.iv_right).imageResource = mContext.attr(R.attr.wv_pre).resourceId
        findViewById<ImageView>(R.id.iv_today).imageResource = mContext.attr(R.attr.wv_todayIcon).resourceId
        findViewById<ImageView>(R.id.iv_add).imageResource = mContext.attr(R.attr.wv_addTodo).resourceId
        findViewById<ImageView>(R.id.iv_refresh).imageResource = mContext.attr(R.attr.wv_refreshing).resourceId
        findViewById<ImageView>(R.id.iv_settings).imageResource = mContext.attr(R.attr.wv_setIcon).resourceId
    }

    private fun setupTheme() {
        val themeRadio = findViewById<RadioGroup>( R.id.theme_radio)
        // Any theme value other than LIGHT checks the dark radio button.
        themeRadio.check(if (config.theme == WidgetTheme.LIGHT) R.id.radio_light else R.id.radio_dark)
        themeRadio.onCheckedChange { _, checkedId ->
            config.theme = if (checkedId == R.id.radio_light) WidgetTheme.LIGHT else WidgetTheme.DARK
            // setupPreview calls setupTheme again, which re-checks the radio buttons, resets the
            // seek bar and installs the listeners again each time.
            setupPreview()
        }

        val seekLayout = findViewById<SeekBar>( R.id.rl_seeker)
        seekLayout.progress = config.alpha
        // The seek bar progress is stored directly as the alpha percentage, so 0 to 100 maps
        // straight to the opacity used in setupPreview.
        seekLayout.onProgressChange {
            config.alpha = it
            setupPreview()
        }
        // This label is only updated when setupTheme runs, which happens on every preview rebuild,
        // so it follows the seek bar.
        findViewById<TextView>( R.id.progressValue).text = "${config.alpha}%"
    }

    private fun setupData() {
        val mData = buildMockData()
        findViewById<View>( R.id.login_area).goneOrVisible(true)
        findViewById<View>( R.id.tv_empty).goneOrVisible( true)
        findViewById<ListView>( R.id.widget_list).adapter = ScheduleAdapter(this, mData)
    }

    // Sample tasks shown in the preview list, one per quadrant
    private fun buildMockData(): List<TaskModel> {
        return arrayOf(
            TaskModel(null, "1", false, false, false, "完成收纳箱改版设计", Constant.IE_Index),
            TaskModel(null, "2", false, false, false, "交付设计稿给市场", Constant.IU_Index),
            TaskModel(null, "3", false, false, false, "收集创意的广告视频", Constant.UE_Index),
            TaskModel(null, "4", false, false, false, "桌面小部件设置", Constant.UU_Index)
        ).toList()
    }

    private fun setupDay() {
        val mContext: Context = this@AppWidgetConfigureActivity

        val mTextColor = mContext.colorAttr(R.attr.wv_textColor)
        // The entries of weeksTextData are matched by index to Constant.tvWeeks and
        // Constant.ivWeeks, so the list needs at least as many entries as those id lists.
        val weeksTextData = Date().weekDaysDay()
        val todayDay = Date().formatD()

        val daysTextViews: List<TextView> = Constant.tvWeeks.map {
            findViewById(it)
        }

        daysTextViews.forEachIndexed { index, textView ->
            val todayFont = todayDay == weeksTextData[index]
            textView.text = if (todayFont) "今" else weeksTextData[index]
            textView.textColor = if (todayFont) mContext.color(R.color.white) else mTextColor
        }

        val daysIconViews: List<ImageView> = Constant.ivWeeks.map {
            findViewById(it)
        }

        // The icon for the same matching index is marked selected, so the text and the icon
        // highlight the same cell.
        daysIconViews.forEachIndexed { index, imageView ->
            val isToday = todayDay == weeksTextData[index]
            imageView.isSelected = isToday
        }
    }

    private fun setupWeek() {
        val weekColor = this@AppWidgetConfigureActivity.colorAttr(R.attr.wv_weekColor)
        var weekTextData = arrayOf("日", "一", "二", "三", "四", "五", "六")
        val weekTextDataMonday = arrayOf("一", "二", "三", "四", "五", "六", "日")
        // Only a weekStart of 7 keeps the Sunday-first labels; any other value switches to the
        // Monday-first order.
        if (FlutterPreference.weekStart != 7) {
            weekTextData = weekTextDataMonday
        }
        val weeksTextViews: List<TextView> = Constant.weekDayIds.map {
            findViewById(it)
        }
        // Labels are taken by index, so Constant.weekDayIds must hold at most seven ids.
        weeksTextViews.forEachIndexed { index, textView ->
            textView.text = weekTextData[index]
            textView.textColor = weekColor
        }
    }

}
