package com.bellarex.abidetv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test: Robolectric stands in for Android, the host. Creates MainActivity, runs its main looper
 * in real time for -Dseconds (default 60) and writes the window to target/screen.png every 3 seconds; the app's
 * log goes to stdout. The backend stand-in must be running (node stubs/supabase.js).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
class Start {
    @Test
    fun run() {
        val window = Robolectric.buildActivity(MainActivity::class.java).setup().get().window
        val end = System.currentTimeMillis() + System.getProperty("seconds", "60").toLong() * 1000
        var last = System.currentTimeMillis()
        var shot = 0L
        while (last < end) {
            Thread.sleep(20)
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(now - last, TimeUnit.MILLISECONDS)
            last = now
            if (now - shot >= 3_000) {
                shot = now
                val view = window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }
}
