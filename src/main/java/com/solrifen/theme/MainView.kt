/*
 * Runs the theme's main screen. It starts the ad SDK and builds a two-column grid whose first cell
 * is the app header. It also sets up a hidden overlay pager that shows full-size screenshots.
 * Loaded data arrives through success or error. Both use the lateinit adapter, so init must run
 * before either is called. The header's screenshot strip calls openView to show the overlay, and
 * shouldBack hides the overlay on a back press instead of leaving.
 */
package com.solrifen.theme

import android.app.Activity
import android.app.AlertDialog
import android.content.Context.MODE_PRIVATE
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.solrifen.theme.adapter.AppAdapter
import com.solrifen.theme.adapter.MainAppAdapter
import com.solrifen.theme.adapter.MainData
import com.solrifen.theme.utils.AppExecutors
import com.startapp.sdk.ads.splash.SplashConfig
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK

import kotlin.random.Random

class MainView(val ac: Activity) {

    init {
        StartAppSDK.init(ac, "YOUR_STARTAPP_APP_ID")
    }

    /**
     * Call this from the activity's onCreate. It sets the content view, so every findViewById
     * below depends on main_view.
     */
    fun init(b: Bundle?) {
        StartAppAd.showSplash(ac, b, SplashConfig().setTheme(SplashConfig.Theme.ASHEN_SKY))
        ac.setContentView(R.layout.main_view)
        view = ac.findViewById(R.id.view)
        viewPager = ac.findViewById(R.id.viewpager)
        // Tapping a full-size page hides the overlay again.
        viewPager.adapter = AppAdapter(R.layout.screen_view) {
            view.visibility = View.INVISIBLE
        }
        mainList = ac.findViewById(R.id.gridview)
        adapter = MainAppAdapter(this)
        // The header item spans both columns
        val manager = GridLayoutManager(ac, 2)
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (position == 0) 2 else 1
            }
        }
        mainList.layoutManager = manager
        mainList.adapter = adapter

        // The flag is read before start, so it is already set when success checks it.
        showRateAlertDialog = AppExecutors.getStatus(ac)
        AppExecutors.start(this)
    }

    private lateinit var adapter: MainAppAdapter

    private lateinit var view: FrameLayout

    private lateinit var viewPager: ViewPager2

    private lateinit var mainList: RecyclerView

    /**
     * Cleared when the prompt is shown, so later success calls within this screen won't show it
     * again.
     */
    private var showRateAlertDialog: Boolean = false

    fun success(items: List<MainData>) {
        adapter.setList(items)
        // A screen the user has left can show no dialog; the prompt waits for the next start.
        if (showRateAlertDialog && !ac.isFinishing && !ac.isDestroyed)
            showUserPromptForRate()
    }

    /**
     * Rebinds only the header. The grid items already shown stay as they are.
     */
    fun error() {
        adapter.notifyItemChanged(0)
    }

    internal fun openView(position: Int) {
        view.visibility = View.VISIBLE
        // The position maps directly to a screenshot index in AppAdapter.
        viewPager.setCurrentItem(position)
    }

    private fun showUserPromptForRate() {
        showRateAlertDialog = false
        // Stores the time the prompt was shown under "sowtime" in the "pref" preferences.
        ac.getSharedPreferences("pref", MODE_PRIVATE).edit().putLong("sowtime", System.currentTimeMillis()).apply()
        AlertDialog.Builder(ac)
            .setTitle("Do you like this Theme?")
            .setMessage("If you think that this theme deserves a higher rating,\nPlease give us the time to rate this theme with your encouraging words,Thanks:)")
            .setPositiveButton("Rate") { _, _ -> AppExecutors.rateFromPopup(ac) }
            .setNegativeButton("Not Now", null)
            .create()
            .show()
    }

    fun shouldBack(): Boolean {
        if (view.visibility == View.VISIBLE) {
            view.visibility = View.INVISIBLE
            // About one overlay close in four also passes the back press to the ad SDK. Returning
            // false keeps the activity open either way.
            if (Random.nextInt(4) == 2) StartAppAd.onBackPressed(ac)
            return false
        }
        return true
    }
}
