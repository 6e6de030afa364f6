package com.solrifen.planet.space.theme

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.solrifen.theme.R
import com.solrifen.theme.header
import com.solrifen.theme.launch
import com.solrifen.theme.settle
import com.solrifen.theme.text
import com.solrifen.theme.titles
import java.io.FileOutputStream
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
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
        val screen = launch()
        // The grid's thumbnails arrive on Fresco's threads.
        Thread.sleep(1000)
        // settle runs the main looper at least once, so thumbnails the sleep let arrive are
        // delivered before the header is read.
        settle()
        println("Rating: " + screen.header().text(R.id.tv_ratings))
        println("Downloads: " + screen.header().text(R.id.tv_downloads))
        screen.titles().forEach { println("Theme: $it") }
        val window = screen.window.decorView
        // createBitmap throws for a zero width or height, so the window must already be laid out
        // here.
        val picture = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        // Drawee starts fading images in at their first draw: draw, let the clock run past it, draw.
        window.draw(Canvas(picture))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        window.draw(Canvas(picture))
        // The target folder must already exist. PNG is lossless, so the quality of 100 is ignored.
        FileOutputStream("target/screen.png").use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Drawn to target/screen.png")
    }
}
