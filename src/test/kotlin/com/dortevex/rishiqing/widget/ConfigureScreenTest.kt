/*
 * Drives each widget's configure screen under Robolectric, with WidgetHost talking to a local
 * PlannerServer. The shared configure path logs in, places a widget and opens its screen with that
 * widget's id. It then switches to dark at 40 %, presses done, and checks the saved config, the
 * activity result and the redrawn widget background. Further tests cover the preview list rows, a
 * missing widget id, a double tap on done and WidgetConfigRepo's per-widget storage.
 */
package com.dortevex.rishiqing.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import com.dortevex.rishiqing.R
import com.dortevex.rishiqing.start.WidgetHost
import com.dortevex.rishiqing.widget.inspiration.FlexInspirationWidgetProvider
import com.dortevex.rishiqing.widget.inspiration.InspirationFlexConfigureActivity
import com.dortevex.rishiqing.widget.inspiration.InspirationListConfigureActivity
import com.dortevex.rishiqing.widget.inspiration.ListInspirationWidgetProvider
import com.dortevex.rishiqing.widget.schedule.AppWidgetConfigureActivity
import com.dortevex.rishiqing.widget.schedule.FourQuadrantsActivity
import com.dortevex.rishiqing.widget.schedule.WidgetFourScheduleProvider
import com.dortevex.rishiqing.widget.schedule.WidgetSingleScheduleProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import plannerserver.PlannerServer

@RunWith(RobolectricTestRunner::class)
class ConfigureScreenTest {
    private val server = PlannerServer()
    private val host = WidgetHost(server)

    @After
    fun stop() = server.close()

    /**
     * The widget id extra is added only when one is given. setup() takes the activity through
     * create, start and resume.
     */
    private fun open(screen: Class<out Activity>, widget: Int?): Activity = Robolectric.buildActivity(screen,
        Intent().apply { widget?.let { putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, it) } }).setup().get()

    /** Dark theme and 40 % chosen on the screen of a placed widget, then done. */
    private fun configure(screen: Class<out Activity>, provider: Class<out AppWidgetProvider>, layout: Int, previewText: Int) {
        host.login()
        val widget = host.place(provider, layout)
        val activity = open(screen, widget)
        // Each screen passes its own preview view, and that view must be shown.
        assertTrue(activity.findViewById<View>(previewText).isShown)
        val light = (activity.findViewById<View>(R.id.widget_root).background as GradientDrawable).color!!.defaultColor
        // With no saved config, the preview starts on the light background.
        assertEquals(0xCCFFFFFF.toInt(), light)
        activity.findViewById<RadioButton>(R.id.radio_dark).performClick()
        // Lets any work the click queued on the main looper run before the seek bar moves.
        shadowOf(Looper.getMainLooper()).idle()
        // Setting progress fires the change listener, which updates both the percent label and the
        // preview background.
        activity.findViewById<SeekBar>(R.id.rl_seeker).progress = 40
        assertEquals("40%", activity.findViewById<TextView>(R.id.progressValue).text)
        assertEquals(0x661C1C1E, (activity.findViewById<View>(R.id.widget_root).background as GradientDrawable).color!!.defaultColor)
        activity.findViewById<View>(R.id.tv_done).performClick()
        // Done stores the chosen theme and opacity under the widget's id.
        assertEquals(WidgetConfigEntity(WidgetTheme.DARK, 40), WidgetConfigRepo.loadWidgetConfigure(host.app, widget))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The result carries the same widget id back, as a widget host expects from a configure
        // activity.
        assertEquals(widget, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertTrue(activity.isFinishing)
        // The placed widget is redrawn with the dark background drawable.
        val background = host.view(widget).findViewById<ImageView>(R.id.iv_background).drawable
        assertEquals(R.drawable.bg_widget_dark, shadowOf(background).createdFromResId)
    }

    /**
     * The four screen tests differ only in their activity, provider, layout and preview view.
     */
    @Test
    fun singleDayScreenSavesAndRedrawsItsWidget() =
        configure(AppWidgetConfigureActivity::class.java, WidgetSingleScheduleProvider::class.java, R.layout.widget_single_day, R.id.tv_appwidget_1)

    @Test
    fun fourQuadrantScreenSavesAndRedrawsItsWidget() =
        configure(FourQuadrantsActivity::class.java, WidgetFourScheduleProvider::class.java, R.layout.widget_four_day, R.id.ll_uu)

    @Test
    fun inspirationListScreenSavesAndRedrawsItsWidget() =
        configure(InspirationListConfigureActivity::class.java, ListInspirationWidgetProvider::class.java, R.layout.widget_inspiration_list, R.id.widget_list)

    @Test
    fun inspirationFlexScreenSavesAndRedrawsItsWidget() =
        configure(InspirationFlexConfigureActivity::class.java, FlexInspirationWidgetProvider::class.java, R.layout.widget_inspiration_flex_remote, R.id.widget_list)

    /**
     * Masking with both flags and expecting only the anti-alias flag checks two things: the first
     * preview row's name keeps anti-aliasing, and it is not struck through.
     */
    @Test
    fun previewTaskNamesKeepTheirAntiAliasing() {
        host.login()
        val widget = host.place(WidgetSingleScheduleProvider::class.java, R.layout.widget_single_day)
        val list = open(AppWidgetConfigureActivity::class.java, widget).findViewById<ListView>(R.id.widget_list)
        val name = list.adapter.getView(0, null, list).findViewById<TextView>(R.id.tv_name)
        assertEquals(Paint.ANTI_ALIAS_FLAG, name.paintFlags and (Paint.ANTI_ALIAS_FLAG or Paint.STRIKE_THRU_TEXT_FLAG))
    }

    @Test
    fun withoutAWidgetIdTheScreenCancels() {
        val activity = open(FourQuadrantsActivity::class.java, null)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun aFastDoubleTapOnDoneRedrawsOnce() {
        host.login()
        val widget = host.place(FlexInspirationWidgetProvider::class.java, R.layout.widget_inspiration_flex_remote)
        val done = open(InspirationFlexConfigureActivity::class.java, widget).findViewById<View>(R.id.tv_done)
        done.performClick()
        done.performClick()
        assertEquals(Intent(host.app, com.dortevex.rishiqing.widget.schedule.SimpleWidgetService::class.java).component, shadowOf(host.app).nextStartedService.component)
        // nextStartedService hands each start out once, so a second start would show up here.
        assertNull(shadowOf(host.app).nextStartedService)
    }

    @Test
    fun configIsKeptPerWidgetWithALightDefaultAndMapsToItsStyle() {
        // Config is stored per widget id. Id 5 keeps its own value, while id 6, never saved, gets
        // the light default of 80.
        WidgetConfigRepo.saveConfigPref(host.app, 5, WidgetConfigEntity(WidgetTheme.DARK, 30))
        assertEquals(WidgetConfigEntity(WidgetTheme.DARK, 30), WidgetConfigRepo.loadWidgetConfigure(host.app, 5))
        assertEquals(WidgetConfigEntity(WidgetTheme.LIGHT, 80), WidgetConfigRepo.loadWidgetConfigure(host.app, 6))
        // getTheme maps the theme to its style resource.
        assertEquals(R.style.widgetDarkTheme, WidgetConfigRepo.loadWidgetConfigure(host.app, 5).getTheme())
        assertEquals(R.style.widgetLightTheme, WidgetConfigEntity().getTheme())
        // After deletion, id 5 falls back to the default entity.
        WidgetConfigRepo.deleteConfigPref(host.app, 5)
        assertEquals(WidgetConfigEntity(), WidgetConfigRepo.loadWidgetConfigure(host.app, 5))
    }
}
