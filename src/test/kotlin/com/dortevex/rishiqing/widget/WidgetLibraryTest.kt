/*
 * Tests the widget helper code on its own. It covers the notification channel builder,
 * RoundImageView's outline, the single-click listener, theme attribute lookups, the visibility
 * helpers and the crop done by the Glide round transform.
 */
package com.dortevex.rishiqing.widget

import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Outline
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter
import com.bumptech.glide.load.resource.bitmap.BitmapResource
import com.dortevex.rishiqing.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WidgetLibraryTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun notificationBuilderCreatesItsChannelOnceAndCarriesTheIcon() {
        // The second call with the same channel id keeps the first channel's name, so the channel
        // is created only once.
        val builder = NotificationUtils.getBuilder(app, "sync", "同步", R.mipmap.ic_launcher)
        NotificationUtils.getBuilder(app, "sync", "renamed", R.mipmap.ic_launcher)
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel("sync")
        assertEquals("同步", channel.name)
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
        assertEquals(R.mipmap.ic_launcher, builder.build().smallIcon.resId)
    }

    @Test
    fun roundImageViewClipsToARoundedOutline() {
        val item = LayoutInflater.from(app).inflate(R.layout.widget_inspiration_flex_item_layout, null)
        val cover = item.findViewById<RoundImageView>(R.id.cover)
        // A view inflated from a layout and one built in code must both clip to an outline with an
        // 8 dp corner radius that spans the view's full width.
        listOf(cover, RoundImageView(app)).forEach { view ->
            view.layout(0, 0, 120, 60)
            val outline = Outline()
            view.outlineProvider.getOutline(view, outline)
            assertTrue(view.clipToOutline)
            assertEquals(app.dip(8f), outline.radius)
            assertEquals(120, outline.mRect!!.width())
        }
    }

    @Test
    fun singleClickListenerDropsASecondTapWithin200Ms() {
        var clicks = 0
        val view = View(app).click { clicks++ }
        // The second tap, right after the first, is dropped.
        view.performClick()
        view.performClick()
        assertEquals(1, clicks)
        // Waiting 20 ms past the minimum delay lets the next tap through.
        Thread.sleep(OnSignleClickListener.MIN_CLICK_DELAY_TIME + 20L)
        view.performClick()
        assertEquals(2, clicks)
    }

    @Test
    fun themeAttributesResolveOrFailAndVisibilityHelpersKeepTheirSense() {
        val light: Context = android.view.ContextThemeWrapper(app, WidgetConfigEntity().getTheme())
        // A context themed with the default light style resolves the text colour attribute.
        assertEquals(0xFF1C1C1E.toInt(), light.colorAttr(R.attr.wv_textColor))
        // wv_background on the light theme and wv_back on the unthemed application both throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { light.colorAttr(R.attr.wv_background) }
        assertThrows(IllegalArgumentException::class.java) { app.attr(R.attr.wv_back) }
        assertThrows(Exception::class.java) { TextView(app).textColor }
        val view = View(app)
        // Passing true hides the view: goneOrVisible(true) gives GONE and inVisibleOrVisible(true)
        // gives INVISIBLE.
        view.goneOrVisible(true)
        assertEquals(View.GONE, view.visibility)
        view.inVisibleOrVisible(true)
        assertEquals(View.INVISIBLE, view.visibility)
    }

    @Test
    fun roundOptionsCropToTheTargetSize() {
        // getRoundOptions keys FixGlideRoundTransform under Bitmap, and that transform
        // center-crops before rounding.
        val transform = GlideUtils.getRoundOptions().transformations[Bitmap::class.java]
        assertTrue(transform is FixGlideRoundTransform)
        val source = BitmapResource.obtain(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), BitmapPoolAdapter())!!
        // A 200 by 100 source asked for at 40 by 40 is center-cropped to exactly that size before
        // its corners are rounded.
        val out = (transform as FixGlideRoundTransform).transform(app, source, 40, 40).get()
        assertEquals(40, out.width)
        assertEquals(40, out.height)
    }
}
