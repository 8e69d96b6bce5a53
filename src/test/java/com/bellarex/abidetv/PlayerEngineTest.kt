/*
 * Checks PlayerEngine on a plain activity whose content is a 1000 by 500 container, with each
 * media file resolved to files/m/<media id>. The shared manifest has one layout of two zones:
 * "left" takes half the width, and "right" holds a media id that is not in the media list. The
 * tests cover zone geometry, reuse of unchanged zones, muted video, and clearing the player when
 * no playlist applies.
 */
package com.bellarex.abidetv

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import org.robolectric.Robolectric
import java.io.File
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerEngineTest {
    private val context = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * 1000 by 500 pixels makes zone percentages easy to check: 50% of the width is 500.
     */
    private val container = FrameLayout(context).also { context.setContentView(it, ViewGroup.LayoutParams(1000, 500)) }
    private val files = File(context.filesDir, "m").apply { mkdirs() }
    private val engine = PlayerEngine(context, container, MainScope()) { File(files, it.id) }

    private val manifest = Manifest(
        ScreenInfo("s1"),
        layouts = listOf(LayoutInfo("l1", zones = listOf(Zone("left", w = 50.0), Zone("right", x = 50.0, y = 20.0, w = 50.0, h = 80.0)))),
        playlists = listOf(PlaylistInfo("p1", layout_id = "l1", items = listOf(
            PlaylistItem("i1", "img", zone_key = "left"),
            PlaylistItem("i2", "gone", zone_key = "right"),
        ))),
        media = listOf(MediaInfo("img", "image")),
    )

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun zonesArePercentagesOfTheContainerAndUnknownMediaIsSkipped() {
        File(files, "img").writeText("not an image")
        // The file's bytes do not have to be a valid image for an ImageView to be added.
        assertTrue(engine.render(manifest, "p1"))
        idle()
        val left = container.getChildAt(0)
        val right = container.getChildAt(1)
        val rightBounds = right.layoutParams as FrameLayout.LayoutParams
        assertEquals(500, left.layoutParams.width)
        // The right zone at x 50, y 20, w 50, h 80 gives margins of 500 and 100 (20% of 500) and a
        // size of 500 by 400.
        assertEquals(listOf(500, 100, 500, 400), listOf(rightBounds.leftMargin, rightBounds.topMargin, rightBounds.width, rightBounds.height))
        assertTrue((left as FrameLayout).getChildAt(0) is ImageView)
        // "gone" is not in the media list, so the right zone stays empty.
        assertEquals(0, (right as FrameLayout).childCount)
        assertEquals("p1", engine.currentPlaylistId)
    }

    @Test
    fun theSameContentKeepsPlayingAndAFileThatAppearsRebuilds() {
        // The file does not exist yet, so the left zone has no view.
        engine.render(manifest, "p1")
        idle()
        val zone = container.getChildAt(0)
        assertEquals(0, (zone as FrameLayout).childCount)
        engine.render(manifest, "p1")
        // Rendering the same manifest and playlist again keeps the same zone object.
        assertSame(zone, container.getChildAt(0))
        File(files, "img").writeText("now here")
        // Once the file exists, the same manifest builds a new zone.
        engine.render(manifest, "p1")
        assertFalse(zone === container.getChildAt(0))
    }

    @Test
    fun videoPlaysMutedInTheZonePlayerView() {
        File(files, "vid").writeText("not a video")
        val video = Manifest(ScreenInfo("s1"), playlists = listOf(PlaylistInfo("p1", items = listOf(PlaylistItem("i1", "vid")))),
            media = listOf(MediaInfo("vid", "video")))
        engine.render(video, "p1")
        idle()
        val view = (container.getChildAt(0) as FrameLayout).getChildAt(0) as PlayerView
        // Volume 0 means the video plays muted; zoom mode fills the zone and crops.
        assertEquals(0f, view.player!!.volume)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.resizeMode)
    }

    @Test
    fun anAbsentPlaylistStopsPlayback() {
        engine.render(manifest, "p1")
        // An unknown playlist id returns false, removes every zone and clears currentPlaylistId; a
        // null id also returns false.
        assertFalse(engine.render(manifest, "nope"))
        assertEquals(0, container.childCount)
        assertNull(engine.currentPlaylistId)
        assertFalse(engine.render(manifest, null))
    }
}
