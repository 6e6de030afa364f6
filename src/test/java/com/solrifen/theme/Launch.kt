package com.solrifen.theme

import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solrifen.planet.space.theme.Screen
import com.solrifen.theme.utils.AppExecutors
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Test helpers: start the real Screen under Robolectric and wait for AppExecutors' loads.

private fun field(name: String) = AppExecutors::class.java.getDeclaredField(name).apply { isAccessible = true }

/** AppExecutors is an object whose state outlives a test: set it back to the app's first start. */
fun resetCatalog() {
    // Otherwise settle would wait on a load left running by an earlier test.
    field("running").set(null, false)
    field("launcherPackage").set(null, "")
    field("launcherActivity").set(null, "")
    // ScreenTest expects these shown as "500+" and "4.8" before any catalog is applied.
    AppExecutors.dlCount = 500
    AppExecutors.rating = 4.8f
}

/** Runs the main looper until a started catalog load has handed its result to the screen. */
fun settle() {
    // A load that never finishes gives up after 10 s and fails an assertion rather than hanging.
    val end = System.currentTimeMillis() + 10_000
    do {
        // The sleep gives the loader thread time to post. idleFor then runs 100 ms of main-looper
        // tasks.
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    } while (field("running").getBoolean(null) && System.currentTimeMillis() < end)
}

/** Robolectric's network is up by default: take it down. */
fun offline() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

/**
 * setup runs create, start and resume before the first settle.
 */
fun launch(): Screen = Robolectric.buildActivity(Screen::class.java).setup().get().also { settle() }

fun Screen.grid(): RecyclerView = findViewById(R.id.gridview)

/**
 * Throws if the header at position 0 is not laid out.
 */
fun Screen.header(): View = grid().findViewHolderForAdapterPosition(0)!!.itemView

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

/** The titles of the grid's themes, in their order. */
fun Screen.titles() = (1 until grid().adapter!!.itemCount).map { grid().findViewHolderForAdapterPosition(it)!!.itemView.text(R.id.name) }

/** Serves [body] (at first stubs/catalog/main.json) as the catalog on a free loopback port, and points catalog.url at it. */
class Catalog(var body: String = File("stubs/catalog/main.json").readText()) : AutoCloseable {
    var requests = 0
    /** Holds each answer until counted down, so a load stays running meanwhile. */
    var hold = CountDownLatch(0)
    /**
     * Port 0 takes a free port, and a backlog of 0 takes the system default.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/main.json") { exchange ->
            requests++
            hold.await()
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    init {
        // The property is global, so the Catalog constructed last decides the URL every launch
        // uses.
        System.setProperty("catalog.url", "http://127.0.0.1:${server.address.port}/main.json")
    }

    /** Lets a held answer go first, so a test that fails while holding does not hang the stop. */
    override fun close() {
        hold.countDown()
        server.stop(0)
    }
}
