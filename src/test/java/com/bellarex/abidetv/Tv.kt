package com.bellarex.abidetv

import android.os.Looper
import android.widget.TextView
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Starts MainActivity as its host would, against the backend stand-in, and drives its main looper. */
abstract class TvTest {
    private val controller = Backend.let { Robolectric.buildActivity(MainActivity::class.java).setup() }
    val activity: MainActivity get() = controller.get()
    val prefs by lazy { Prefs(activity) }
    val owner = UUID.randomUUID().toString()
    val message: TextView get() = activity.findViewById(R.id.message)!!
    val mediaDir get() = File(activity.filesDir, "media")

    fun waitFor(what: String, seconds: Int = 30, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    fun pairingCode(): String {
        waitFor("a pairing code") { message.text.contains("\n") }
        // A claim is seen through realtime, so the publisher claims once the channel is joined.
        waitFor("realtime") { ShadowLog.getLogsForTag("AbideTvRealtime").any { it.msg.startsWith("Realtime subscribed") } }
        return message.text.lines().last()
    }

    /** Pairs, is claimed by [owner], and waits for playback to start; returns the screen id. */
    fun claimed(): String {
        Backend.claim(pairingCode(), owner)
        waitFor("the claim") { activity.playerActive }
        return prefs.getScreenId()!!
    }

    @After
    fun close() {
        if (!activity.isDestroyed) controller.pause().stop().destroy()
    }
}
