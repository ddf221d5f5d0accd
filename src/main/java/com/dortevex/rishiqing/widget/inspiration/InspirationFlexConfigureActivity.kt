/*
 * Lets the user configure one inspiration app widget before it is placed. It reads the widget id
 * from the launching intent, loads that widget's stored config and draws a live preview. The theme
 * radio buttons and the transparency seek bar change the in-memory config and redraw the preview
 * through setupPreview, which runs setupFunction, setupTheme and setupData in turn. Only the done
 * button saves the config, refreshes the widget and returns RESULT_OK; any other exit keeps the
 * canceled result set at the start of onCreate.
 */
package com.dortevex.rishiqing.widget.inspiration

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.ScreenUtils
import com.dortevex.rishiqing.R
import com.dortevex.rishiqing.widget.WidgetConfigRepo
import com.dortevex.rishiqing.widget.WidgetTheme
import com.dortevex.rishiqing.widget.adapter.FlexItemDecoration
import com.dortevex.rishiqing.widget.adapter.InspirationFlexAdapter
import com.dortevex.rishiqing.widget.data.InspirationEntity
import com.dortevex.rishiqing.widget.attr
import com.dortevex.rishiqing.widget.click
import com.dortevex.rishiqing.widget.color
import com.dortevex.rishiqing.widget.colorAttr
import com.dortevex.rishiqing.widget.dip
import com.dortevex.rishiqing.widget.goneOrVisible
import com.dortevex.rishiqing.widget.imageResource
import com.dortevex.rishiqing.widget.onCheckedChange
import com.dortevex.rishiqing.widget.onProgressChange
import com.dortevex.rishiqing.widget.textColor

class InspirationFlexConfigureActivity : Activity() {
    /**
     * Falls back to INVALID_APPWIDGET_ID when the intent or its extras are missing, and onCreate
     * checks for that value.
     */
    private val mAppWidgetId by lazy {
        var appWidgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID
        val bundle = intent?.extras
        if (bundle != null) {
            appWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        }
        appWidgetId
    }

    /**
     * Loaded once, on first access. Theme and alpha edits change this object, and the changes
     * reach storage only through syncConfig.
     */
    private val config by lazy {
        WidgetConfigRepo.loadWidgetConfigure(this, mAppWidgetId)
    }

    private val dataList by lazy {
        buildMockData()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // Set before anything else, so backing out of the screen reports cancellation to the
        // widget host.
        setResult(RESULT_CANCELED)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.appwidget_inspiration_flex_configure)

        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
        }

        val context = this
        findViewById<TextView>(R.id.headline).text = "桌面小部件设置"
        setupPreview()

        findViewById<View>(R.id.tv_done).click { syncConfig() }

        val widgetList: RecyclerView = findViewById(R.id.widget_list)
        // Lays items out in three vertical columns of varying height, with an 8dp value passed to
        // the item decoration.
        val layoutManager = StaggeredGridLayoutManager(3, RecyclerView.VERTICAL)
        widgetList.layoutManager = layoutManager
        widgetList.addItemDecoration(FlexItemDecoration(context.dip(8)))
        val adapter = InspirationFlexAdapter(context, dataList)
        widgetList.adapter = adapter
    }

    private fun syncConfig() {
        val context = this
        // Saves the config first, then redraws the widget with this id, then returns the id with
        // RESULT_OK.
        WidgetConfigRepo.saveConfigPref(context, mAppWidgetId, config)

        val appWidgetManager = AppWidgetManager.getInstance(context)
        FlexInspirationWidgetProvider.updateAppWidget(context, appWidgetManager, mAppWidgetId)

        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId)
        setResult(RESULT_OK, resultValue)

        finishAndRemoveTask()
    }

    private fun setupPreview() {
        // Applied on every call, so the colorAttr and attr lookups below resolve against the light
        // or dark theme now chosen.
        setTheme(config.getTheme())

        // config.alpha is a percentage, so 60 becomes 0.6f, which sets the background's alpha byte
        // to about 153.
        val bgColor = ColorUtils.setAlphaComponent(colorAttr(R.attr.wv_bgColor),
                config.alpha.toFloat() / 100f)

        val background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(ColorStateList.valueOf(bgColor))
            cornerRadius = dip(12f)
            setStroke(dip(0.5f).toInt(), color(R.color.content_divider))
            // Uses the screen width for both sides, giving a square drawable.
            setSize(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenWidth())
        }
        findViewById<View>(R.id.widget_root).background = background

        setupFunction()
        setupTheme()
        setupData()
    }

    private fun setupFunction() {
        findViewById<TextView>(R.id.tv_app_name).textColor = colorAttr(R.attr.wv_textColor)
        findViewById<ImageView>(R.id.iv_add).imageResource = attr(R.attr.wv_addTodo).resourceId
        findViewById<ImageView>(R.id.iv_refresh).imageResource = attr(R.attr.wv_refreshing).resourceId
        findViewById<ImageView>(R.id.iv_settings).imageResource = attr(R.attr.wv_setIcon).resourceId
    }

    private fun setupTheme() {
        val radioGroup = findViewById<RadioGroup>(R.id.theme_radio)
        radioGroup.check(
                when (config.theme) {
                    WidgetTheme.LIGHT -> R.id.radio_light
                    else -> R.id.radio_dark
                }
        )
        // Each change writes the choice into config and rebuilds the whole preview. Any id other
        // than the light button counts as dark.
        radioGroup.onCheckedChange { _, checkedId ->
            config.theme = when (checkedId) {
                R.id.radio_light -> WidgetTheme.LIGHT
                else -> WidgetTheme.DARK
            }
            setupPreview()
        }

        findViewById<SeekBar>(R.id.rl_seeker).run {
            progress = config.alpha

            onProgressChange { progress ->
                config.alpha = progress
                setupPreview()
            }
            // setupTheme runs inside every setupPreview, so this label is rewritten after each
            // seek-bar move.
            this@InspirationFlexConfigureActivity.findViewById<TextView>(R.id.progressValue).text = config.alpha.toString() + "%"
        }
    }

    private fun setupData() {
        findViewById<View>(R.id.login_area).goneOrVisible(true)

        findViewById<View>(R.id.tv_empty).goneOrVisible(true)

        val widgetList: RecyclerView = findViewById(R.id.widget_list)
        // On the first setupPreview call from onCreate, no adapter is attached yet, so the safe
        // call does nothing. Later calls refresh the list.
        val adapter = widgetList.adapter
        adapter?.notifyDataSetChanged()
    }

    /**
     * Returns six fixed entries: titled and empty-titled items with long text, short text, a cover
     * only, or text and a cover.
     */
    private fun buildMockData(): List<InspirationEntity> {
        val list = ArrayList<InspirationEntity>()

        list.add(
                InspirationEntity.onlyTitle("添加灵感，Q键可快速添加").also {
                    it.textValue = "谈到失去工作，您现在可以恢复以前的徒手版本。放心地知道您可以无畏地进行编辑进谈到失去工作，您现在可"
                    it.cover = "coverUrl"
                })

        list.add(
                InspirationEntity.onlyTitle("添加灵感，Q键可快速添加").also {
                    it.textValue = "无内容"
                    it.cover = "coverUrl"
                })

        list.add(
                InspirationEntity.onlyTitle("").also {
                    it.textValue = "谈到失去工作，您现在可以恢复以前的徒手版本。放心地知道您可以无畏地进行编辑进谈到失去工作，您现在可"
                })

        list.add(
                InspirationEntity.onlyTitle("").also {
                    it.cover = "coverUrl"
                })

        list.add(
                InspirationEntity.onlyTitle("添加灵感…").also {
                    it.textValue = "谈到失去工作您现在可以在可以在可以在可以恢复"
                })
        list.add(
                InspirationEntity.onlyTitle("添加灵感…").also {
                    it.cover = "coverUrl"
                })

        return list
    }
}
