/*
 * Checks how a launched Screen gets its catalog: from the server, from the main.json cache file,
 * or not at all, and what the grid and header show in each case. Loads run through AppExecutors,
 * and settle polls its running flag, so each test settles after anything that starts a load and
 * only then reads titles. The Catalog server's hold latch keeps an answer pending, which lets a
 * test recreate or leave the screen while a load is still running. Preferences under
 * AppExecutors.Application_Preferences drive the rate prompt, and the last test checks the keys it
 * writes.
 */
package com.solrifen.theme

import android.content.pm.PackageInfo
import com.solrifen.planet.space.theme.Screen
import com.solrifen.theme.utils.AppExecutors
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cache = File(app.cacheDir, "main.json")
    private val catalog = Catalog()
    /**
     * Expected grid order when the full catalog loads and none of its themes is installed.
     */
    private val newestFirst = listOf("Aurora Night", "Comet Trail", "Nebula Glow")

    @Before
    fun setUp() = resetCatalog()

    @After
    fun tearDown() = catalog.close()

    @Test
    fun onlineFillsGridNewestFirstAndHeaderFromOwnEntry() {
        val screen = launch()
        assertEquals(newestFirst, screen.titles())
        assertEquals("4.6", screen.header().text(R.id.tv_ratings))
        assertEquals("12000+", screen.header().text(R.id.tv_downloads))
        // A successful online load writes the response body unchanged to the cache.
        assertEquals(catalog.body, cache.readText())
    }

    @Test
    fun cacheServesWhenServerUnreachableOrOffline() {
        cache.writeText(catalog.body)
        // Points the app away from the test server, so the load fails and the cache has to serve;
        // zero requests confirms that neither launch reached the server.
        System.setProperty("catalog.url", "http://127.0.0.1:1/main.json")
        assertEquals(newestFirst, launch().titles())
        offline()
        assertEquals(newestFirst, launch().titles())
        assertEquals(0, catalog.requests)
    }

    @Test
    fun offlineWithoutCacheLoadsLater() {
        offline()
        val screen = launch()
        // Offline with no cache, the grid holds only its header.
        assertEquals(emptyList<String>(), screen.titles())
        cache.writeText(catalog.body)
        AppExecutors.start(screen.themeUi)
        settle()
        assertEquals(newestFirst, screen.titles())
    }

    @Test
    fun badCatalogKeepsGrid() {
        val screen = launch()
        // Neither body gives a usable catalog: one is not JSON, the other has no items. Either way
        // the grid keeps the themes from the first load.
        for (body in listOf("not json", """{"main": "", "items": []}""")) {
            catalog.body = body
            AppExecutors.start(screen.themeUi)
            settle()
            assertEquals(newestFirst, screen.titles())
        }
    }

    @Test
    fun loadStillRunningFillsRecreatedScreen() {
        catalog.hold = CountDownLatch(1)
        // recreate replaces the activity while the first answer is held; the result must reach the
        // new instance, read through controller.get().
        val controller = Robolectric.buildActivity(Screen::class.java).setup().recreate()
        catalog.hold.countDown()
        settle()
        assertEquals(newestFirst, controller.get().titles())
    }

    @Test
    fun noRatePromptOnScreenLeftDuringLoad() {
        app.getSharedPreferences(AppExecutors.Application_Preferences, 0).edit().putLong("aplytime", System.currentTimeMillis()).commit()
        catalog.hold = CountDownLatch(1)
        // The screen is left before the held answer arrives, so even with an apply time set, no
        // rate prompt may appear.
        Robolectric.buildActivity(Screen::class.java).setup().get().onBackPressed()
        catalog.hold.countDown()
        settle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun installedThemeLeftOut() {
        // A theme whose package is installed is dropped from the grid.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "org.example.theme.comet" })
        assertEquals(listOf("Aurora Night", "Nebula Glow"), launch().titles())
    }

    @Test
    fun ratePromptAfterApplyOnlyOnce() {
        val pref = app.getSharedPreferences(AppExecutors.Application_Preferences, 0)
        launch()
        // There is no apply time yet, so the first launch shows no prompt.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        pref.edit().putLong("aplytime", System.currentTimeMillis()).commit()
        val screen = launch()
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Do you like this Theme?", shadowOf(prompt).title)
        assertTrue(pref.getLong(AppExecutors.POPUP_TIME, 0) > 0)
        // -1 is AlertDialog.BUTTON_POSITIVE.
        prompt.getButton(-1).performClick()
        settle()
        assertTrue(pref.getLong("rettime", 0) > 0)
        assertEquals(1, pref.getInt("retcount", 0))
        assertEquals("market://details?id=com.solrifen.planet.space.theme", shadowOf(app).nextStartedActivity.dataString)
        // A later load must not prompt again: only the one dialog from before was ever shown.
        AppExecutors.start(screen.themeUi)
        settle()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }
}
