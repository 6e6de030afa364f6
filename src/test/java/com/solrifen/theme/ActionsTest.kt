/*
 * Drives the header's action buttons and the grid cells of a launched Screen under Robolectric,
 * and checks which dialogs appear and which intents get started. Before each test, resetCatalog
 * puts AppExecutors' shared object state back to a first start. A Catalog server answers the
 * catalog load until tearDown stops it. The click helper runs settle after each tap, so any dialog
 * or load the tap starts has reached the main looper before the assertions run. Each call to
 * started() consumes one recorded intent, so consecutive calls see the starts in the order they
 * happened.
 */
package com.solrifen.theme

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import com.solrifen.planet.space.theme.Screen
import com.solrifen.theme.utils.AppExecutors
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ActionsTest {
    /**
     * Robolectric's application: its shadow records started activities, and the tests configure
     * its package manager.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A new server on a fresh loopback port for each test instance, with catalog.url pointed at it
     * before any launch.
     */
    private val catalog = Catalog()
    /**
     * Title of the prompt that apply shows when no launcher is known; both no-launcher tests
     * expect this exact text.
     */
    private val noLauncher = "Oops!!It seems an error has occurred"

    @Before
    fun setUp() = resetCatalog()

    @After
    fun tearDown() = catalog.close()

    /**
     * The buttons live in the header view, the grid's item at position 0, so they can be found
     * only after the grid has laid that item out.
     */
    private fun Screen.click(id: Int) {
        header().findViewById<View>(id).performClick()
        settle()
    }

    private fun started() = shadowOf(app).nextStartedActivity

    /**
     * Takes the most recently shown alert and fails at once if its title differs, so the button
     * lookups that follow act on the expected prompt.
     */
    private fun dialog(title: String): AlertDialog = ShadowAlertDialog.getLatestAlertDialog().also {
        assertEquals(title, shadowOf(it).title)
    }

    @Test
    fun applyWithoutLauncherOnlineSaysOk() {
        // This catalog names no launcher, so apply has nothing to start and, while online, offers
        // only an Ok button.
        catalog.body = "{}"
        launch().click(R.id.bt_action)
        assertEquals("Ok", dialog(noLauncher).getButton(AlertDialog.BUTTON_POSITIVE).text)
    }

    @Test
    fun applyWithoutLauncherOfflineReloadsCatalog() {
        // Offline before launch, so no catalog loads; the prompt then offers Reload and Cancel
        // instead of Ok.
        offline()
        val screen = launch()
        screen.click(R.id.bt_action)
        val prompt = dialog(noLauncher)
        assertEquals("Cancel", prompt.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        // The cache is written only now, so the Reload click is what loads it; three titles show
        // that the reload read the cache.
        File(app.cacheDir, "main.json").writeText(catalog.body)
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).apply { assertEquals("Reload", text) }.performClick()
        settle()
        assertEquals(3, screen.titles().size)
    }

    @Test
    fun applyStartsLauncherElseOffersItsStorePage() {
        val screen = launch()
        screen.click(R.id.bt_action)
        val apply = started()
        assertEquals(ComponentName("org.example.spacelauncher", "org.example.spacelauncher.ApplyThemeActivity"), apply.component)
        assertEquals("com.solrifen.planet.space.theme", apply.getStringExtra("package"))
        // The rate prompt checked in CatalogTest depends on this apply time.
        assertTrue(app.getSharedPreferences(AppExecutors.Application_Preferences, 0).getLong("aplytime", 0) > 0)

        // With activity checks on, the launcher's apply activity cannot resolve, so the app falls
        // back to the store-page dialog. Checks are off again before the dialog's button starts
        // the store intent.
        shadowOf(app).checkActivities(true)
        screen.click(R.id.bt_action)
        shadowOf(app).checkActivities(false)
        dialog("We can not find supported Launcher(ad) in phone").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals("market://details?id=org.example.spacelauncher", started().dataString)
    }

    @Test
    fun gridCellOpensItsOwnStorePage() {
        // Position 0 is the header, so position 2 is the second theme, Comet Trail in newest-first
        // order.
        launch().grid().findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals("market://details?id=org.example.theme.comet", started().dataString)
    }

    @Test
    fun headerActionsRateShareOpenPrivacyAndUninstall() {
        val screen = launch()
        screen.click(R.id.ret)
        assertEquals("market://details?id=com.solrifen.planet.space.theme", started().dataString)
        screen.click(R.id.shear)
        // The share goes through a chooser, so the actual share intent is unwrapped from
        // EXTRA_INTENT.
        val share = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://play.google.com/store/apps/details?id=com.solrifen.planet.space.theme"))
        screen.click(R.id.tv_privacy)
        assertEquals("https://theme-policy.example/privacy.html", started().dataString)
        screen.click(R.id.dilit)
        val delete = started()
        assertEquals(Intent.ACTION_DELETE, delete.action)
        assertEquals("package:com.solrifen.planet.space.theme", delete.dataString)
    }

    @Test
    fun openAppFallsBackToWebStore() {
        val screen = launch()
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=org.example.theme.comet"))
        val browser = ActivityInfo().apply { packageName = "org.example.browser"; name = "Browser" }
        // Only the web store link resolves, to a registered browser; with checks on, openApp must
        // fall back to that link.
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply { activityInfo = browser })
        shadowOf(app).checkActivities(true)
        AppExecutors.openApp(screen, "org.example.theme.comet")
        assertEquals(web.dataString, started().dataString)
    }
}
