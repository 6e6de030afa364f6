/*
 * Checks the launched Screen's header, its screenshot strip, and the full-screen viewer the strip
 * opens. openViewerAt taps a strip item, settles, and returns the viewer container, whose
 * visibility the tests read; the viewer's ViewPager2 opens at the tapped index. A tap on a page
 * hides the viewer. Back presses act in layers: the first hides an open viewer, and the next one
 * leaves the screen.
 */
package com.solrifen.theme

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.facebook.drawee.view.SimpleDraweeView
import com.solrifen.planet.space.theme.Screen
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    @Before
    fun setUp() = resetCatalog()

    private fun Screen.strip(): RecyclerView = header().findViewById(R.id.app_screenshots)

    private fun Screen.openViewerAt(index: Int): View {
        strip().findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        settle()
        return findViewById(R.id.view)
    }

    @Test
    fun startShowsHeaderAndStrip() {
        // splashes is a static counter that outlives tests, so the check compares it against its
        // value before this launch.
        val splashes = StartAppAd.splashes
        val screen = launch()
        assertEquals("YOUR_STARTAPP_APP_ID", StartAppSDK.appId)
        assertEquals(splashes + 1, StartAppAd.splashes)
        // These are the rating and download count resetCatalog sets; this class creates no Catalog
        // server.
        assertEquals("4.8", screen.header().text(R.id.tv_ratings))
        assertEquals("500+", screen.header().text(R.id.tv_downloads))
        assertEquals(5, screen.strip().adapter!!.itemCount)
        assertNotNull(screen.strip().getChildAt(0).findViewById<SimpleDraweeView>(R.id.screen).controller)
    }

    @Test
    fun stripTapOpensViewerThereAndPageTapHidesIt() {
        val screen = launch()
        val viewer = screen.openViewerAt(2)
        val pager = screen.findViewById<ViewPager2>(R.id.viewpager)
        assertEquals(View.VISIBLE, viewer.visibility)
        assertEquals(2, pager.currentItem)
        (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals(View.INVISIBLE, viewer.visibility)
    }

    @Test
    fun backHidesViewerFirstThenLeaves() {
        val screen = launch()
        val viewer = screen.openViewerAt(4)
        screen.onBackPressed()
        assertEquals(View.INVISIBLE, viewer.visibility)
        assertFalse(screen.isFinishing)
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
    }
}
