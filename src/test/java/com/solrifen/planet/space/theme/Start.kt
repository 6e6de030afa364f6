package com.solrifen.planet.space.theme

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solrifen.theme.R
import java.io.FileOutputStream
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here: Robolectric runs the real App and Screen, the catalog loads from
 * catalog.url, and what the screen shows is printed and drawn to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val screen = Robolectric.buildActivity(Screen::class.java).setup().get()
        repeat(30) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val grid = screen.findViewById<RecyclerView>(R.id.gridview)
        val header = grid.findViewHolderForAdapterPosition(0)!!.itemView
        println("Rating: " + header.findViewById<TextView>(R.id.tv_ratings).text)
        println("Downloads: " + header.findViewById<TextView>(R.id.tv_downloads).text)
        for (i in 1 until grid.adapter!!.itemCount) {
            println("Theme: " + grid.findViewHolderForAdapterPosition(i)?.itemView?.findViewById<TextView>(R.id.name)?.text)
        }
        val window = screen.window.decorView
        val picture = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        // Drawee starts fading images in at their first draw: draw, let the clock run past it, draw.
        window.draw(Canvas(picture))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        window.draw(Canvas(picture))
        FileOutputStream("target/screen.png").use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Drawn to target/screen.png")
    }
}
