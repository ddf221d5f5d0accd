/*
 * Configuration screen for a four-quadrant schedule widget: it reads the widget id from the
 * launching intent, loads that widget's stored config, and draws a live preview filled with sample
 * tasks. The theme radio group and the transparency seek bar change the shared config object and
 * then rebuild the whole preview through setupPreview. Pressing done saves the config, redraws the
 * real widget through its provider and returns RESULT_OK with the id. If the user leaves any other
 * way, the result set in onCreate stays CANCELED.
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
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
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
import com.dortevex.rishiqing.widget.attr
import com.dortevex.rishiqing.widget.color
import com.dortevex.rishiqing.widget.colorAttr
import com.dortevex.rishiqing.widget.dip
import com.dortevex.rishiqing.widget.formatD
import com.dortevex.rishiqing.widget.goneOrVisible
import com.dortevex.rishiqing.widget.lp
import com.dortevex.rishiqing.widget.onCheckedChange
import com.dortevex.rishiqing.widget.onProgressChange
import com.dortevex.rishiqing.widget.backgroundColor
import com.dortevex.rishiqing.widget.imageResource
import com.dortevex.rishiqing.widget.textColor
import com.dortevex.rishiqing.widget.textColorResource
import com.dortevex.rishiqing.widget.strikeThrough
import com.dortevex.rishiqing.widget.weekDaysDay
import com.dortevex.rishiqing.widget.data.TaskModel
import java.util.Date

class FourQuadrantsActivity : Activity() {

    /**
     * Falls back to INVALID_APPWIDGET_ID when the intent or its extras are missing, so onCreate
     * can detect a launch that is not tied to a widget.
     */
    private val mAppWidgetId by lazy {
        intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

    }

    /**
     * One mutable instance is shared by the preview, the theme and alpha listeners, and
     * syncConfig, so edits made in the preview are exactly what gets saved.
     */
    private val config: WidgetConfigEntity by lazy {
        WidgetConfigRepo.loadWidgetConfigure(this, mAppWidgetId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED)
        setContentView(R.layout.appwidget_four_configure)
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
        }

        findViewById<TextView>(R.id.headline).text = "桌面小部件设置"
        setupPreview()

        findViewById<View>(R.id.tv_done).setOnClickListener(object : OnSignleClickListener() {
            override fun onNoDoubleClick(v: View?) {
                if (v != null) syncConfig()
            }

        })

    }

    private fun syncConfig() {
        // The config is saved before the provider update so the provider redraws the widget from
        // the new settings.
        WidgetConfigRepo.saveConfigPref(this, mAppWidgetId, config)

        val context: Context = this
        // It is the responsibility of the configuration activity to update the app widget
        val appWidgetManager: AppWidgetManager = AppWidgetManager.getInstance(context)
        WidgetFourScheduleProvider.updateAppWidget(context, appWidgetManager, mAppWidgetId)

        // Make sure we pass back the original appWidgetId
        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId)
        setResult(RESULT_OK, resultValue)
        // The activity finishes only after both results are set, so the host receives RESULT_OK
        // together with the widget id.
        finishAndRemoveTask()
    }

    private fun setupPreview() {
        // The chosen theme is applied first so every colorAttr and attr lookup below resolves
        // against it; switching the radio to dark and calling setupPreview again swaps all preview
        // colours and icons.
        setTheme(config.getTheme())
        var backgroundColor = colorAttr(R.attr.wv_bgColor)
        // Alpha is kept as a 0–100 percentage and scaled to 0–1 here; for example, alpha 60 gives
        // a background at 0.6 opacity.
        backgroundColor = ColorUtils.setAlphaComponent(backgroundColor, config.alpha / 100f)

        val background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(ColorStateList.valueOf(backgroundColor))
            cornerRadius = dip(12f)
            setStroke(dip(0.5f).toInt(), color(R.color.content_divider))
            // A square the width of the screen sets the drawable's intrinsic size.
            setSize(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenWidth())
        }
        findViewById<View>(R.id.widget_root).background = background


        //功能区
        setupFunction()

        setupWeek()

        setupDay()

        setupData()

        setupTheme()
    }

    private fun setupFunction() {
        // The icons come from theme attributes, so they follow the theme applied in setupPreview.
        findViewById<ImageView>(R.id.iv_left).imageResource = attr(R.attr.wv_back).resourceId

        findViewById<TextView>(R.id.tv_date).textColor = colorAttr(R.attr.wv_textColor)

        findViewById<ImageView>(R.id.iv_right).imageResource = attr(R.attr.wv_pre).resourceId

        findViewById<ImageView>(R.id.iv_today).imageResource = attr(R.attr.wv_todayIcon).resourceId

        findViewById<ImageView>(R.id.iv_add).imageResource = attr(R.attr.wv_addTodo).resourceId

        findViewById<ImageView>(R.id.iv_refresh).imageResource = attr(R.attr.wv_refreshing).resourceId

        findViewById<ImageView>(R.id.iv_settings).imageResource = attr(R.attr.wv_setIcon).resourceId

    }

    private fun setupTheme() {
        val rg = findViewById<RadioGroup>(R.id.theme_radio)
        // Any theme other than LIGHT selects the dark button.
        rg.check(if (config.theme == WidgetTheme.LIGHT) R.id.radio_light else R.id.radio_dark)
        // Every change writes the theme into config and rebuilds the preview. The new theme is
        // only saved when the user presses done.
        rg.onCheckedChange { _, checkedId ->
            config.theme = when (checkedId) {
                R.id.radio_light -> {
                    WidgetTheme.LIGHT
                }
                else -> {
                    WidgetTheme.DARK
                }
            }
            setupPreview()
        }

        val seekBar = findViewById<SeekBar>(R.id.rl_seeker)

        seekBar.progress = config.alpha
        // The new progress value is stored directly as the alpha percentage that setupPreview
        // scales.
        seekBar.onProgressChange {
            config.alpha = it
            setupPreview()

        }
        // The percentage label is written when setupTheme runs. Each progress change calls
        // setupPreview, which runs setupTheme again and rewrites the label.
        findViewById<TextView>(R.id.progressValue).text = config.alpha.toString() + "%"

        Constant.lineIds.forEach {
            findViewById<View>(it).backgroundColor = colorAttr(R.attr.wv_itemLineColor)
        }
    }

    private fun setupData() {
        findViewById<View>(R.id.login_area).goneOrVisible(true)
        findViewById<View>(R.id.tv_empty).goneOrVisible(true)

        // The quadrants are filled from sample tasks, not from stored tasks.
        buildSection()
    }

    private fun buildSection() {
        val datas = buildMockData()

        // A LinkedHashMap keeps the quadrants in the order their priority first appears in the
        // sample list; tasks with the same priority are added to the same list.
        val map = LinkedHashMap<Int?, MutableList<TaskModel>>()

        datas.forEach {
            map.getOrPut(it.priority) { mutableListOf() }.add(it)
        }

        map.entries.forEach {
            // The key is forced non-null, so a task with a null priority would throw here.
            buildQuadrant(it.key!!, it.value)
        }
    }

    private fun buildQuadrant(priority: Int, value: List<TaskModel>) {
        // Priority is treated as 1-based: a task with priority 2 goes into fourContainerIds[1]. A
        // priority outside 1..size of that array would be out of bounds.
        val container = findViewById<LinearLayout>(Constant.fourContainerIds[priority - 1])
        // The container is emptied first because the preview is rebuilt on every theme or alpha
        // change, and without this the rows would pile up.
        container.removeAllViews()

        val title = buildHeader(priority - 1, value)
        // The header and every task row get the same 38dp height.
        container.addView(title, container.lp(ViewGroup.LayoutParams.MATCH_PARENT, dip(38)))

        value.forEach {
            val item = buildItem(it)
            container.addView(item, container.lp(ViewGroup.LayoutParams.MATCH_PARENT, dip(38)))
        }
    }


    private fun buildItem(model: TaskModel): View {
        // The view is inflated without a parent; buildQuadrant supplies the layout params when it
        // adds the row.
        val item =
            layoutInflater.inflate(
                R.layout.widget_four_item, null,
                false
            )

        val checkbox = item.findViewById<ImageView>(R.id.iv_checkbox)
        // The selected state marks finished tasks on the checkbox image.
        checkbox.isSelected = model.isDone

        val tvContent = item.findViewById<TextView>(R.id.tv_task_name)
        tvContent.text = model.name

        // The model decides whether to use the muted wv_done colour or the normal text colour, and
        // the strike-through below follows the same pattern.
        tvContent.textColor = if(model.isShowGrayText()) item.context.colorAttr(R.attr.wv_done) else item.context.colorAttr(R.attr.wv_textColor)

        tvContent.strikeThrough(model.isShowLineThrough())

        return item
    }

    /**
     * The index is 0-based for the colour and drawable arrays, while the quadrant name is looked
     * up with index + 1.
     */
    private fun buildHeader(index: Int, datas: List<TaskModel>): View {
        val view = layoutInflater.inflate(
            R.layout.widget_four_title, null,
            false
        )

        val h = view.findViewById<TextView>(R.id.tv_name)
        h.textColorResource = Constant.fourTextColorIds[index]
        h.text = FlutterPreference.getQuadrantName(index + 1)

        val iv = view.findViewById<ImageView>(R.id.iv_indicator)
        iv.setImageDrawable(view.context.getDrawable(Constant.indicatorDrawableIds[index]))

        val tv = view.findViewById<TextView>(R.id.tv_finish)
        tv.textColorResource = Constant.fourTextColorIds[index]
        // The finished count is always 0 in the preview, so two sample tasks show "(0/2)".
        tv.text = "(0/${datas.size})"

        return view
    }


    private fun buildMockData(): List<TaskModel> {
        // Each of the four quadrant priorities gets two tasks, so every quadrant is shown with its
        // header and two rows.
        return listOf(
            TaskModel(name = "完成收纳箱改版设计", priority = Constant.IE_Index),
            TaskModel(name = "完成收纳箱改版设计", priority = Constant.IE_Index),

            TaskModel(name = "交付设计稿给市场", priority = Constant.IU_Index),
            TaskModel(name = "交付设计稿给市场", priority = Constant.IU_Index),

            TaskModel(name = "收集创意的广告视频", priority = Constant.UE_Index),
            TaskModel(name = "收集创意的广告视频", priority = Constant.UE_Index),

            TaskModel(name = "桌面小部件设置", priority = Constant.UU_Index),
            TaskModel(name = "桌面小部件设置", priority = Constant.UU_Index),
        )
    }

    private fun setupDay() {
        val textColor = colorAttr(R.attr.wv_textColor)
        // The day strings from weekDaysDay are compared with today's formatD string; the matching
        // position is treated as today.
        val days = Date().weekDaysDay()
        val selectedDay = Date().formatD()
        // Each text view is paired by position with days, so days needs at least as many entries
        // as tvWeeks.
        val tvs = Constant.tvWeeks.map { findViewById<TextView>(it) }

        tvs.forEachIndexed { index, textView ->
            val isToday = selectedDay == days[index]
            // The cell for today shows "今" in white, while the other cells show their day in the
            // theme's text colour.
            textView.text = if (isToday) "今" else days[index]
            textView.textColor = if (isToday) color(R.color.white) else textColor
        }

        Constant.ivWeeks.map { findViewById<ImageView>(it) }.forEachIndexed { index, imageView ->
            val isToday = selectedDay == days[index]
            // The selected state on today's image gives the highlight behind the white label.
            imageView.isSelected = isToday
        }
    }

    private fun setupWeek() {
        val weekColor = colorAttr(R.attr.wv_weekColor)

        val weekSun = arrayOf("日", "一", "二", "三", "四", "五", "六")
        val weekMon = arrayOf("一", "二", "三", "四", "五", "六", "日")

        // The label order follows the user's week-start preference, so it matches the day order
        // that setupDay fills.
        val weeks = if (FlutterPreference.isWeekStartSunday()) weekSun else weekMon

        val tvs = Constant.weekDayIds.map { findViewById<TextView>(it) }
        tvs.forEachIndexed { index, textView ->
            textView.text = weeks[index]
            textView.textColor = weekColor
        }
    }


}
