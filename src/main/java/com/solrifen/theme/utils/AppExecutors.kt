/*
 * Loads a theme catalog from the network, falling back to a cached copy on disk, turns it into a
 * list for a MainView, and starts the activities that screen offers. start runs the load on a
 * background executor. handleResponse and parseTheme build the list and, along the way, set the
 * launcher target and this app's own download count and rating. The result is posted back through
 * the main-thread executor. openApply launches the launcher target found during parsing, so
 * calling it before any successful load shows an error dialog. getStatus, rateFromPopup and
 * openApply share timestamps in one SharedPreferences file, which getStatus uses to decide when
 * the popup may show.
 */
package com.solrifen.theme.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.solrifen.theme.MainView
import com.solrifen.theme.adapter.MainData
import java.io.File
import java.lang.ref.WeakReference
import java.net.URL
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object AppExecutors {
    /**
     * Name of the SharedPreferences file that holds every timestamp and the rate counter used
     * below.
     */
    const val Application_Preferences = "pref"
    /**
     * Key for when the popup was last shown; getStatus compares it with the apply and rate times.
     */
    const val POPUP_TIME = "sowtime"
    /**
     * Guards start so a new load is not begun while one is running; it is cleared in the posted
     * result task, or at once when there is nothing to load.
     */
    private var running = false
    // The screen that asked last: a load still running reports to it, not to a destroyed one.
    private var current = WeakReference<MainView>(null)
    /**
     * Time of the last rate tap and the number of rate taps, both written by rateFromPopup.
     */
    private const val RATE_MILLIS = "rettime"
    private const val RATE_COUNT = "retcount"
    /**
     * Written by openApply each time the launcher activity starts without throwing.
     */
    private const val THEME_APPLY_MILLIS = "aplytime"
    /**
     * Filled by handleResponse from the catalog's encoded main field; while the package is blank,
     * openApply shows an error dialog instead of launching.
     */
    private var launcherPackage = ""
    private var launcherActivity = ""
    /**
     * Offline cache reads run one at a time on a single thread, while network loads share three
     * threads.
     */
    private val diskIO: Executor = Executors.newSingleThreadExecutor()
    private val networkIO: Executor = Executors.newFixedThreadPool(3)
    private val mainThread: Executor = MainThreadExecutor()
    /**
     * This app's own download count and rating, replaced when the catalog lists this app's
     * package.
     */
    internal var dlCount = 500
    internal var rating = 4.8f

    /**
     * Returns true only when a theme was applied after the last popup, the rate wait has passed
     * since the last rate tap, and the last popup is more than five minutes old.
     */
    internal fun getStatus(ac: Activity): Boolean {
        val pref = ac.getSharedPreferences(Application_Preferences, Context.MODE_PRIVATE)
        val applyTime = pref.getLong(THEME_APPLY_MILLIS, 0)
        val rateTime = pref.getLong(RATE_MILLIS, 0)
        val popupTime = pref.getLong(POPUP_TIME, 0)
        val count = pref.getInt(RATE_COUNT, 0)

        if (applyTime > popupTime) {
            // The wait grows with rate taps: up to three taps it is 15 minutes, while with 4 taps
            // it is 4 × 5 × 3600000 = 72,000,000 ms, which is 20 hours.
            val gap = if (count > 3) count * 5 * 3600000L else 15 * 60 * 1000L
            if ((System.currentTimeMillis() - rateTime) > gap) {
                return (System.currentTimeMillis() - popupTime) > (5 * 60 * 1000)
            }
        }
        return false
    }

    /**
     * Records the rate tap and increments the counter before opening this app's store page, so
     * that getStatus waits longer the next time.
     */
    internal fun rateFromPopup(ac: Activity) {
        val p = ac.getSharedPreferences(Application_Preferences, Context.MODE_PRIVATE)
        p.edit().putLong(RATE_MILLIS, System.currentTimeMillis())
            .putInt(RATE_COUNT, p.getInt(RATE_COUNT, 0) + 1).apply()
        openApp(ac, ac.packageName)
    }

    /**
     * Runs each command by posting it to the main looper, so screen callbacks happen on the main
     * thread.
     */
    private class MainThreadExecutor : Executor {
        private val mainThreadHandler = Handler(Looper.getMainLooper())
        override fun execute(command: Runnable) {
            mainThreadHandler.post(command)
        }
    }

    /**
     * main.json>themes[];main
     */
    fun start(ui: MainView) {
        // Updated even when a load is already running, so that load reports to this newer screen.
        current = WeakReference(ui)
        if (running) return
        running = true
        // Cache of the last non-empty download; it is overwritten on each successful fetch and
        // read when the fetch fails or the device is offline.
        val file = File(ui.ac.cacheDir, "main.json")
        if (ui.ac.internetConnection()) {
            networkIO.execute {
                // Any fetch failure becomes an empty string, which sends control to the cached
                // file.
                val s = try {
                    URL(System.getProperty("catalog.url", "http://203.0.113.10/catalog/main.json")).readText()
                } catch (ex: Exception) {
                    ""
                }
                // An empty download falls back to the cached copy; a non-empty one overwrites the
                // cache, ignoring write failures, and is used directly.
                val response = if (s.isEmpty()) {
                    if (file.exists()) {
                        try {
                            file.readText()
                        } catch (ex: Exception) {
                            ""
                        }
                    } else ""
                } else {
                    try {
                        file.writeText(s)
                    } catch (ex: Exception) {
                    }
                    s
                }
                // running is reset inside the posted task, so it clears just before the screen is
                // told of the result.
                if (response.isEmpty()) {
                    mainThread.execute {
                        running = false
                        current.get()?.error()
                    }
                } else {
                    // Parsing runs on the worker thread; an unparsable or fully filtered catalog
                    // gives an empty list, which is reported as an error.
                    val list = handleResponse(ui.ac, response)
                    mainThread.execute {
                        running = false
                        current.get()?.run { if (list.isEmpty()) error() else success(list) }
                    }
                }
            }
        } else {
            if (file.exists()) {
                // Offline with a cache, the file is read and parsed on the disk thread and
                // reported the same way as the network path.
                diskIO.execute {
                    val r = try {
                        file.readText()
                    } catch (ex: Exception) {
                        ""
                    }
                    if (r.isEmpty()) {
                        mainThread.execute {
                            running = false
                            current.get()?.error()
                        }
                    } else {
                        val list = handleResponse(ui.ac, r)
                        mainThread.execute {
                            running = false
                            current.get()?.run { if (list.isEmpty()) error() else success(list) }
                        }
                    }
                }
            } else {
                // nothing to load, allow a later retry
                running = false
            }
        }
    }

    /**
     * An unparsable object or a missing themes array returns an empty list and bad entries are
     * skipped; this app's own entry updates dlCount and rating and is left out; installed packages
     * are dropped, and the rest is sorted with the largest time first.
     */
    fun handleResponse(context: Context, apiResult: String): List<MainData> {
        val list = ArrayList<MainData>()
        val json = try {
            JSONObject(apiResult)
        } catch (ex: Exception) {
            return list
        }
        try {
            // The main field is Base64 text of the form package:activity; it is applied only when
            // splitting on ':' gives exactly two parts, so a bad or absent value keeps the
            // previous launcher target.
            val pc = String(Base64.decode(json.getString("main"), Base64.DEFAULT), charset = Charsets.UTF_8)
            if (pc.contains(":")) {
                val pcl = pc.split(":")
                if (pcl.size == 2){
                    launcherPackage = pcl[0]
                    launcherActivity = pcl[1]
                }
            }
        } catch (ex: Exception) {}

        val packageName : String
        val themes : JSONArray
        val count : Int
        try {
            packageName = context.packageName
            themes  = json.getJSONArray("themes")
            count = themes.length()
        } catch (ex: Exception) {
            return list
        }

        try {
            for (i in 0 until count) {
                val obj = try {
                    themes.getJSONObject(i)
                } catch (ex: JSONException) {
                    continue
                }
                val data = try {
                    parseTheme(obj)
                } catch (ex: JSONException){
                    continue
                }
                // Example: if this app's package appears with downloads 12000, dlCount becomes
                // 12000 and the entry is not added to the list.
                if (data.packageName == packageName) {
                    dlCount = data.downloads
                    rating = data.rating
                }else{
                    //filter
                    if (!context.queryPackage(data.packageName)) list.add(data)
                }
            }
        } catch (ex: Exception) {}

        try {
            if (list.size > 1) list.sortByDescending{ it.time }
        } catch (ex: Exception) {}
        return list
    }

    /**
     * Missing keys get defaults (empty strings, 500 downloads, rating 4.8, time 0), so the opt
     * getters here do not throw for absent fields.
     */
    fun parseTheme(json: JSONObject) : MainData{
        return MainData(
            title = json.optString("name",""),
            url = json.optString("urlThumb",""),
            packageName = json.optString("packageName",""),
            downloads = json.optInt("downloads", 500),
            rating = json.optDouble("rating", 4.8).toFloat(),
            time = json.optLong("time")
        )
    }

    /**
     * With no launcher target, it shows an error dialog, offering a reload through start when
     * offline; otherwise it opens the launcher activity with this app's package as an extra and
     * records the apply time.
     */
    fun openApply(view : MainView) {
        val ac = view.ac
        if (launcherPackage.isBlank()) {
            if (ac.internetConnection()) {
                AlertDialog.Builder(ac).setTitle("Oops!!It seems an error has occurred").setMessage("We can't locate an supported launcher installed on your smartphone\nTry again later").setPositiveButton("Ok", null).create().show()
            } else {
                AlertDialog.Builder(ac).setTitle("Oops!!It seems an error has occurred").setMessage("We're unable to find an supported launcher installed on your smartphone\nPlease connect to the internet at once and try to reload it once again").setPositiveButton("Reload") { _, _ -> start(view) }.setNegativeButton("Cancel", null).create().show()
            }
        } else {
            val id = launcherPackage
            // On Android 11 and later, where package visibility rules can make getPackageInfo fail
            // for installed apps, the start is tried anyway; a failed start falls through to the
            // install prompt in the catch.
            if (ac.queryPackage(id) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                try {
                    val intent = Intent("android.intent.action.VIEW")
                    intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.setClassName(id, launcherActivity)
                    intent.putExtra("package", ac.packageName)
                    ac.startActivity(intent)
                    // Written only after startActivity returns, so a failed start is never counted
                    // as an apply by getStatus.
                    ac.getSharedPreferences(Application_Preferences, Context.MODE_PRIVATE).edit().putLong(THEME_APPLY_MILLIS, System.currentTimeMillis()).apply()
                } catch (ex: Exception) {
                    AlertDialog.Builder(ac)
                        .setTitle("We can not find supported Launcher(ad) in phone")
                        .setMessage("Oh,You don't seem to have suitable Launcher app installed in your mobile\nWill you install this same launcher,if so I can redirect to the Play store?")
                        .setPositiveButton("Yes") { _, _ -> openApp(ac,id) }.setNegativeButton("No", null)
                        .create().show()
                }
            } else {
                AlertDialog.Builder(ac).setTitle("We can not find supported Launcher(ad) in phone").setMessage("Oh,You don't seem to have suitable Launcher app installed in your mobile\nWill you install this same launcher,if so I can redirect to the Play store?").setPositiveButton("Yes") { _, _ -> openApp(ac,id) }.setNegativeButton("No", null).create().show()
            }
        }
    }

    /**
     * Tries the store app's market link first and falls back to the web store page when starting
     * that throws.
     */
    fun openApp(ac: Activity, p: String) {
        try {
            ac.startActivity(
                Intent(
                    "android.intent.action.VIEW",
                    Uri.parse("market://details?id=$p")
                )
            )
        } catch (e: java.lang.Exception) {
            ac.startActivity(
                Intent(
                    "android.intent.action.VIEW",
                    Uri.parse("https://play.google.com/store/apps/details?id=$p")
                )
            )
        }
    }

    fun openPrivacy(ac: Activity) {
        try {
            ac.startActivity(
                Intent(
                    "android.intent.action.VIEW",
                    Uri.parse("https://theme-policy.example/privacy.html")
                )
            )
        } catch (ex: Exception) {
        }
    }

    /**
     * Asks the system to uninstall this app; a failure to start the request is ignored.
     */
    internal fun deleteApp(ac: Activity){
        try {
            ac.startActivity(
                Intent(
                    "android.intent.action.DELETE",
                    Uri.parse("package:" + ac.packageName)
                )
            )
        } catch (ex: Exception){}
    }

    fun openShare(ac: Activity) {
        try {
            ac.startActivity(
                Intent.createChooser(
                    Intent("android.intent.action.SEND").setType("text/plain")
                        .putExtra(
                            Intent.EXTRA_TEXT,
                            "Hey!!\nI've got this unique themes to decorate my phone, you should try it once, it's free on Google Play, Download Now https://play.google.com/store/apps/details?id=${ac.packageName}"
                        ), "Share using..."
                )
            )
        } catch (e: java.lang.Exception) {
        }
    }
}

/**
 * True when the active network has cellular, Wi-Fi or Ethernet transport (API 23 and later), or
 * when the legacy network info reports connected; any exception yields false.
 */
fun Context.internetConnection(): Boolean {
    try {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val ni = connectivityManager.activeNetworkInfo
            return ni != null && ni.isConnected
        } else {
            val nc = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            if (nc != null) {
                return nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            }
        }
    } catch (ex: Exception) {
    }
    return false
}

/**
 * Reports whether the package can be seen as installed: getPackageInfo throws when it cannot,
 * which becomes false.
 */
fun Context.queryPackage(pack: String): Boolean{
    return try {
        this.packageManager.getPackageInfo(pack, 0)
        true
    } catch (e: java.lang.Exception) {
        false
    }
}
