/*
 * Exercises both inspiration widgets through WidgetHost against a local PlannerServer. For the
 * list widget it checks the rows, covers, buttons and per-widget click routing. For the flex
 * widget it checks the three-per-row layout, the text and the line limits. It also checks the
 * logged-out state and that deleting widgets drops their cached views.
 */
package com.dortevex.rishiqing.widget.inspiration

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dortevex.rishiqing.R
import com.dortevex.rishiqing.start.WidgetHost
import com.dortevex.rishiqing.widget.BitmapCache
import com.dortevex.rishiqing.widget.Constant
import com.dortevex.rishiqing.widget.manager.RemoteViewStore
import com.dortevex.rishiqing.widget.service.InspirationFlexRemoteViewService
import com.dortevex.rishiqing.widget.service.InspirationListRemoteViewService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import plannerserver.PlannerServer

@RunWith(RobolectricTestRunner::class)
class InspirationWidgetTest {
    private val server = PlannerServer()
    private val host = WidgetHost(server)

    @After
    fun stop() = server.close()

    private fun placeList() = host.place(ListInspirationWidgetProvider::class.java, R.layout.widget_inspiration_list)
    private fun placeFlex() = host.place(FlexInspirationWidgetProvider::class.java, R.layout.widget_inspiration_flex_remote)
    private fun listRows(widget: Int) = host.rows(InspirationListRemoteViewService::class.java, widget).map { host.show(it) }
    /**
     * Returns a view's text only when the view is VISIBLE, else null, so a hidden name reads as
     * null.
     */
    private fun texts(row: View, id: Int) = row.findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text?.toString() else null }
    /**
     * nextStartedActivity hands out each started activity once, so each call reads the next one
     * not yet read.
     */
    private fun startedLink() = shadowOf(host.app).nextStartedActivity.dataString

    @Test
    fun listWidgetShowsEachInspirationWithItsCoverOnceTheServiceLoadedIt() {
        host.login()
        val widget = placeList()
        val first = listRows(widget)
        // Four inspirations give four rows, and the third has no visible name.
        assertEquals(listOf("Seaside poster", "Tea & stretches", null, "Sun logo"), first.map { texts(it, R.id.name) })
        assertEquals("Blue tones,waves at the bottom", texts(first[0], R.id.content))
        // An inspiration without content shows the placeholder text.
        assertEquals("无内容", texts(first[1], R.id.content))
        // A cache miss hands the cover to the service, which loads it into BitmapCache.
        assertNull(first[0].findViewById<ImageView>(R.id.cover).drawable)
        // Once the service has loaded the cover, BitmapCache holds it and a freshly built row
        // shows it, while the second row's cover stays GONE.
        host.settle()
        assertNotNull(BitmapCache.getList(server.address + "/cover/sea.png"))
        assertNotNull(listRows(widget)[0].findViewById<ImageView>(R.id.cover).drawable)
        assertEquals(View.GONE, listRows(widget)[1].findViewById<View>(R.id.cover).visibility)
    }

    @Test
    fun listButtonsAndRowsOpenTheAppAndRefreshRefetches() {
        host.login()
        val widget = placeList()
        // Add opens the create link. A row's root opens that inspiration's detail with its name
        // percent-encoded, so Tea & stretches becomes Tea%20%26%20stretches.
        host.click(widget, R.id.iv_add)
        assertEquals("widget://inspirationcreate", startedLink())
        host.click(widget, host.rows(InspirationListRemoteViewService::class.java, widget)[1], R.id.root)
        assertEquals("widget://inspirationdetail?id=i2&name=Tea%20%26%20stretches&color=1&note=n2", startedLink())
        (server.data.inspirations as MutableList).clear()
        // With the server's list cleared, refresh refetches: no rows remain and the empty text
        // shows.
        host.click(widget, R.id.iv_refresh)
        assertEquals(0, listRows(widget).size)
        assertEquals(View.VISIBLE, host.view(widget).findViewById<View>(R.id.tv_empty).visibility)
        host.click(widget, R.id.iv_settings)
        assertEquals(Constant.ACTION_INSPIRATION_LIST_CONFIG, shadowOf(host.app).nextStartedActivity.action)
    }

    @Test
    fun eachListWidgetsButtonsReachThatWidgetAlone() {
        host.login()
        // ids 1 to 4: 2's refresh (256 * 2) once met 4's add (128 * 4)
        val widgets = List(4) { placeList() }
        // Refresh only refetches, so any started activity would mean another widget's button
        // answered the second widget's refresh.
        host.click(widgets[1], R.id.iv_refresh)
        assertNull(shadowOf(host.app).nextStartedActivity)
    }

    @Test
    fun flexWidgetShowsThreeToARowAndARowPartOpensItsInspiration() {
        host.login()
        val widget = placeFlex()
        val rows = host.rows(InspirationFlexRemoteViewService::class.java, widget)
        // Four inspirations at three per row make two rows, and the second row holds one item, in
        // its first slot.
        assertEquals(2, rows.size)
        val shown = host.show(rows[1])
        assertEquals(1, shown.findViewById<android.view.ViewGroup>(R.id.container0).childCount)
        assertEquals(0, shown.findViewById<android.view.ViewGroup>(R.id.container2).childCount)
        // The third slot of the first row opens the third inspiration. Its empty name stays empty
        // and the note's # is encoded as %23.
        host.click(widget, rows[0], R.id.container2)
        assertEquals("widget://inspirationdetail?id=i3&name=&color=3&note=%23weather", startedLink())
        host.click(widget, R.id.iv_add)
        assertEquals("widget://inspirationcreate", startedLink())
    }

    @Test
    fun flexTextLosesItsNewlinesAndLinesFollowWhatElseShows() {
        host.login()
        val widget = placeFlex()
        val row = host.show(host.rows(InspirationFlexRemoteViewService::class.java, widget)[0])
        val withCover = row.findViewById<View>(R.id.container0)
        // Newlines are dropped from the shown text, and each slot's line limits change with what
        // else it shows: 1, 6 and 7 here.
        assertEquals("Blue tones,waves at the bottom", withCover.findViewById<TextView>(R.id.content).text)
        assertEquals(1, withCover.findViewById<TextView>(R.id.name).maxLines)
        assertEquals(6, row.findViewById<View>(R.id.container1).findViewById<TextView>(R.id.name).maxLines)
        assertEquals(7, row.findViewById<View>(R.id.container2).findViewById<TextView>(R.id.content).maxLines)
    }

    @Test
    fun loggedOutShowsTheLoginPromptAndDeletingDropsTheCachedViews() {
        // An empty token counts as logged out.
        host.login(token = "")
        val list = placeList()
        val flex = placeFlex()
        assertEquals(View.VISIBLE, host.view(list).findViewById<View>(R.id.login_area).visibility)
        // The list shows its login area and the flex widget hides its add button. Login opens
        // MainActivity.
        assertEquals(View.GONE, host.view(flex).findViewById<View>(R.id.iv_add).visibility)
        host.click(flex, R.id.tv_login)
        assertEquals("com.dortevex.rishiqing.MainActivity", shadowOf(host.app).nextStartedActivity.component!!.className)
        // Deleting each widget through its provider removes that widget's cached views from
        // RemoteViewStore.
        shadowOf(host.manager).getAppWidgetProviderFor(list).onDeleted(host.app, intArrayOf(list))
        shadowOf(host.manager).getAppWidgetProviderFor(flex).onDeleted(host.app, intArrayOf(flex))
        assertFalse(RemoteViewStore.inspirationListMap.containsKey(list) || RemoteViewStore.inspirationFlexMap.containsKey(flex))
    }
}
