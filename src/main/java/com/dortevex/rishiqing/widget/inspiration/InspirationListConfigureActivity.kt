/*
 * Lets the user pick a light or dark theme and a background opacity for an inspiration list
 * widget, with a live preview built from sample entries. The widget id comes from the launching
 * intent and selects which stored configuration is loaded. The radio group and seek bar both write
 * into that one configuration object, and each change rebuilds the preview. Pressing done saves
 * the configuration, redraws the placed widget through ListInspirationWidgetProvider, and returns
 * RESULT_OK with the id. Leaving any other way keeps the RESULT_CANCELED result set at start.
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
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView

import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.ScreenUtils
import com.dortevex.rishiqing.R
import com.dortevex.rishiqing.widget.OnSignleClickListener
import com.dortevex.rishiqing.widget.WidgetConfigEntity
import com.dortevex.rishiqing.widget.WidgetConfigRepo
import com.dortevex.rishiqing.widget.WidgetTheme
import com.dortevex.rishiqing.widget.adapter.InspirationListAdapter
import com.dortevex.rishiqing.widget.attr
import com.dortevex.rishiqing.widget.color
import com.dortevex.rishiqing.widget.colorAttr
import com.dortevex.rishiqing.widget.data.InspirationEntity
import com.dortevex.rishiqing.widget.dip
import com.dortevex.rishiqing.widget.goneOrVisible
import com.dortevex.rishiqing.widget.imageResource
import com.dortevex.rishiqing.widget.onCheckedChange
import com.dortevex.rishiqing.widget.onProgressChange
import com.dortevex.rishiqing.widget.textColor

class InspirationListConfigureActivity : Activity() {
    /**
     * Falls back to INVALID_APPWIDGET_ID when the intent, its extras or the key is missing.
     */
    private val mAppWidgetId by lazy {
        intent?.extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) ?: AppWidgetManager.INVALID_APPWIDGET_ID
    }

    /**
     * Loaded once, on first use in setupPreview. The theme and alpha handlers change this same
     * object, and syncConfig saves it, so edits are only stored when done is pressed.
     */
    private val config: WidgetConfigEntity by lazy {
        WidgetConfigRepo.loadWidgetConfigure(this, mAppWidgetId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED)

        setContentView(R.layout.appwidget_inspiration_list_configure)
        // Without a valid id there is no widget to configure, so the activity closes with the
        // canceled result set above.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) finish()

        findViewById<TextView>(R.id.headline).text = "桌面小部件设置"
        setupPreview()
        // Only this button commits the edited configuration, through syncConfig.
        findViewById<View>(R.id.tv_done).setOnClickListener(object : OnSignleClickListener() {
            override fun onNoDoubleClick(v: View?) {
                if (v != null) {
                    syncConfig()
                }
            }
        })
    }

    private fun syncConfig() {
        // Saving comes first so that the widget update below reads the new theme and alpha.
        WidgetConfigRepo.saveConfigPref(this, mAppWidgetId, config)
        val context = this@InspirationListConfigureActivity
        val appWidgetManager = AppWidgetManager.getInstance(context)
        ListInspirationWidgetProvider.updateAppWidget(context, appWidgetManager, mAppWidgetId)
        val resultValue = Intent()
        // The host only keeps the placed widget when the result is OK and carries the same id.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId)
        setResult(RESULT_OK, resultValue)
        finishAndRemoveTask()
    }

    private fun setupPreview() {
        // The theme must be set before the attr and colorAttr lookups below, which resolve against
        // it. Every theme or alpha change reruns this whole method.
        setTheme(config.getTheme())
        val context = this@InspirationListConfigureActivity

        // Alpha is stored as 0 to 100 and turned into a fraction, e.g. 60 becomes 0.6 applied to
        // the theme's background colour.
        val bgColor = ColorUtils.setAlphaComponent(context.colorAttr(R.attr.wv_bgColor), config.alpha.toFloat()/100)
        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.RECTANGLE
        drawable.color = ColorStateList.valueOf(bgColor)
        drawable.cornerRadius = context.dip(12F)
        drawable.setStroke(context.dip(0.5F).toInt(), context.color(R.color.content_divider))
        // The preview background is a square of the screen width, with 12dp corners and a half-dp
        // border in the divider colour.
        drawable.setSize(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenWidth())
        findViewById<View>(R.id.widget_root).background = drawable

        setupFunction()
        setupTheme()
        setupData()
    }

    private fun setupFunction() {
        val context = this@InspirationListConfigureActivity

        // The header text and icons use the same theme attributes as the real widget's header, so
        // the preview follows the chosen theme.
        findViewById<TextView>(R.id.tv_app_name).textColor = context.colorAttr(R.attr.wv_textColor)


        val addIcon = findViewById<ImageView>(R.id.iv_add)
        addIcon.imageResource = context.attr(R.attr.wv_addTodo).resourceId

        val refreshIcon = findViewById<ImageView>(R.id.iv_refresh)
        refreshIcon.imageResource = context.attr(R.attr.wv_refreshing).resourceId

        val settingIcon = findViewById<ImageView>(R.id.iv_settings)
        settingIcon.imageResource = context.attr(R.attr.wv_setIcon).resourceId
    }

    private fun setupTheme() {
        val themeRadio = findViewById<RadioGroup>(R.id.theme_radio)
        // The radio state mirrors the stored theme; any value other than LIGHT shows as dark.
        themeRadio.check(if (config.theme == WidgetTheme.LIGHT) R.id.radio_light else R.id.radio_dark)
        // This rebuilds the preview, which calls setupTheme again and registers fresh listeners on
        // the same views.
        themeRadio.onCheckedChange { _, i ->
            config.theme = if (i == R.id.radio_light) WidgetTheme.LIGHT else WidgetTheme.DARK
            setupPreview()
        }

        val seeker = findViewById<SeekBar>(R.id.rl_seeker)
        seeker.progress = config.alpha
        // Seek progress is the alpha percentage itself and is written straight into the
        // configuration.
        seeker.onProgressChange { alpha: Int ->
            config.alpha = alpha
            setupPreview()
        }

        // The label is only set here. It still tracks the seek bar because every change reruns
        // setupPreview.
        findViewById<TextView>(R.id.progressValue).text = "${config.alpha}%"
    }

    private fun setupData() {
        findViewById<View>(R.id.login_area).goneOrVisible(true)
        findViewById<View>(R.id.tv_empty).goneOrVisible(true)

        val list = findViewById<ListView>(R.id.widget_list)
        // The list shows fixed sample entries, not the user's data.
        list.adapter = InspirationListAdapter(this@InspirationListConfigureActivity, buildMockData())
    }

    private fun buildMockData(): List<InspirationEntity> {
        // The four samples are: title with text and cover, title with cover only, text only, and
        // short text with cover. Together they show entries with and without each field.
        return listOf(
                InspirationEntity.onlyTitle("添加灵感，Q键可快速添加").apply {
                    textValue = "谈到失去工作，您现在可以恢复以前的徒手版本。放心地知道您可以无畏地进行编辑进谈到失去工作，您现在可"
                    cover = "coverUrl"
                },
                InspirationEntity.onlyTitle("添加灵感，Q键可快速添加").apply {
                    cover = "coverUrl"
                },
                InspirationEntity.onlyTitle("").apply {
                    textValue = "谈到失去工作，您现在可以恢复以前的徒手版本。放心地知道您可以无畏地进行编辑进谈到失去工作，您现在可"
                },
                InspirationEntity.onlyTitle("").apply {
                    textValue = "无内容"
                    cover = "coverUrl"
                }
        )
    }
}
