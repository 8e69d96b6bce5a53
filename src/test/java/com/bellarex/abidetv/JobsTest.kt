/*
 * Runs one end-to-end case per job of JOBS.md, each through a live MainActivity against the local
 * backend from Backend, using the TvTest base for the activity, prefs, owner, media directory and
 * its helpers. Each test sets up the owner's side through Backend, usually publishing and then
 * raising content_version so the screen syncs, and then waits for the effect on the views, the
 * files or the stored preferences. Screen rows are read back as raw JSON text and checked with
 * string matches.
 */
package com.bellarex.abidetv

import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** One test a job of JOBS.md, each through MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class JobsTest : TvTest() {
    private val container get() = activity.findViewById<FrameLayout>(R.id.player_container)!!

    /**
     * Takes the first zone and returns its last visible child, which is the item currently on
     * show.
     */
    private fun shown(): View? = (container.getChildAt(0) as? ViewGroup)?.let { zone ->
        (0 until zone.childCount).map { zone.getChildAt(it) }.lastOrNull { it.visibility == View.VISIBLE }
    }

    /**
     * Returns the raw JSON array text for the row, which the tests search with plain string
     * matches.
     */
    private fun row(screenId: String) = Backend.call("GET", "/rest/v1/tv_screens?id=eq.$screenId")

    @Test
    fun pairShowsTheCodeOfItsNewScreenRow() {
        val code = pairingCode()
        assertTrue(row(prefs.getScreenId()!!).contains(""""pairing_code":"$code""""))
    }

    @Test
    fun claimEndsPairingStartsHeartbeatAndSurvivesARestart() {
        val screenId = claimed()
        waitFor("a heartbeat") { row(screenId).contains(""""last_seen_at":"""") }
        assertEquals(View.VISIBLE, message.visibility)
        assertEquals(activity.getString(R.string.nothing_scheduled), message.text)

        // Publishing alone changes nothing on the screen; the content_version bump is what makes
        // it sync.
        Backend.publish(owner, screenId)
        Backend.updateScreen(screenId, """{"content_version":2}""")
        waitFor("the synced image") { shown() is ImageView }
        close()
        val seen = row(screenId).substringAfter("last_seen_at")
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            shadowOf(Looper.getMainLooper()).idle()
            // Played from the cache before anything came back from the backend.
            assertTrue(it.get().playerActive)
            assertTrue(it.get().findViewById<FrameLayout>(R.id.player_container)!!.childCount > 0)
            // The stored session still speaks for the same screen.
            waitFor("a heartbeat after the restart") { row(screenId).substringAfter("last_seen_at") != seen }
            assertEquals(screenId, prefs.getScreenId())
        }
    }

    @Test
    fun syncDownloadsMediaAndStoresTheManifest() {
        val code = pairingCode()
        val screenId = prefs.getScreenId()!!
        val media = Backend.publish(owner, screenId)
        // A file that is not in the manifest must be gone after the sync, which the listing below
        // checks.
        File(mediaDir.apply { mkdirs() }, "stale.png").writeText("old")
        Backend.claim(code, owner)
        waitFor("the sync") { prefs.getLastSyncAt() > 0 }
        assertEquals(Backend.PNG.toList(), File(mediaDir, "$media.png").readBytes().toList())
        assertEquals(listOf("$media.png"), mediaDir.list()!!.toList())
        assertTrue(File(activity.filesDir, "manifest.json").readText().contains(media))
        // The first sync stores version 1, since no version was bumped before the claim.
        assertEquals(1L, prefs.getContentVersion())
    }

    @Test
    fun playShowsTheScheduledImageAndStopsWithoutAPlaylist() {
        val screenId = claimed()
        Backend.publish(owner, screenId)
        Backend.updateScreen(screenId, """{"content_version":2}""")
        waitFor("the image") { shown() is ImageView && message.visibility == View.GONE }

        // With every schedule gone and the version bumped, the player empties and the message
        // returns.
        Backend.call("DELETE", "/rest/v1/tv_schedules?owner_id=eq.$owner")
        Backend.updateScreen(screenId, """{"content_version":3}""")
        waitFor("playback to stop") { container.childCount == 0 }
        assertEquals(View.VISIBLE, message.visibility)
    }

    @Test
    fun rotateTurnsThePlayerContainer() {
        val screenId = claimed()
        Backend.updateScreen(screenId, """{"rotation":90,"content_version":2}""")
        waitFor("the rotation") { container.rotation == 90f }
        // A quarter turn swaps the container's axes, so its height equals the root's width.
        assertEquals(container.height, activity.findViewById<View>(R.id.root)!!.width)
    }

    @Test
    fun heartbeatReportsTheStatus() {
        val screenId = claimed()
        waitFor("the status") { row(screenId).contains(""""syncing":""") }
        val status = row(screenId).substringAfter(""""status":""")
        // These keys are the ones the status lambda in MainActivity.onCreate builds.
        listOf("current_playlist_id", "online", "last_sync_at", "syncing", "content_version")
            .forEach { assertTrue(status, status.contains(""""$it":""")) }
    }

    @Test
    fun commandRunsOnceAndIsRecorded() {
        val screenId = claimed()
        val media = Backend.publish(owner, screenId)
        Backend.updateScreen(screenId, """{"content_version":2}""")
        val file = File(mediaDir, "$media.png")
        waitFor("the download") { file.exists() }
        // The local copy is overwritten, so only a clear_cache followed by a fresh download
        // restores the PNG's size.
        file.writeText("stale")
        Backend.updateScreen(screenId, """{"command":{"id":"c-1","type":"clear_cache"}}""")
        waitFor("the command") { prefs.getLastCommandId() == "c-1" }
        waitFor("the fresh download") { file.length() == Backend.PNG.size.toLong() }
    }

    @Test
    fun realtimeVersionChangeStartsASync() {
        val screenId = claimed()
        waitFor("the first sync") { prefs.getContentVersion() == 1L }
        val media = Backend.publish(owner, screenId)
        // The update arrives through realtime; with the player active, a version that differs from
        // the stored one requests a sync.
        Backend.updateScreen(screenId, """{"content_version":7,"name":"Lobby"}""")
        waitFor("the sync") { prefs.getContentVersion() == 7L }
        assertTrue(File(mediaDir, "$media.png").exists())
    }

    @Test
    fun offlineWebItemShowsThePlaceholderAndReconnectSyncs() {
        val screenId = claimed()
        Backend.publish(owner, screenId, kind = "web")
        Backend.updateScreen(screenId, """{"content_version":2}""")
        waitFor("the page") { shown() is WebView }
        // The activity's network callback is among those registered, so calling them all imitates
        // the default network dropping and returning.
        val callbacks = shadowOf(activity.getSystemService(ConnectivityManager::class.java)).networkCallbacks
        val network = ShadowNetwork.newInstance(1)
        callbacks.forEach { it.onLost(network) }
        waitFor("the placeholder") {
            (shown() as? TextView)?.text == activity.getString(R.string.web_offline_placeholder)
        }
        // Taken before reconnecting, so the last wait proves that a sync ran after the network
        // came back.
        val lastSync = prefs.getLastSyncAt()
        callbacks.forEach { it.onAvailable(network) }
        waitFor("the page again") { shown() is WebView }
        waitFor("the sync on reconnect") { prefs.getLastSyncAt() > lastSync }
    }

    @Test
    fun rePairCommandReturnsToPairing() {
        val screenId = claimed()
        Backend.updateScreen(screenId, """{"command":{"id":"c-2","type":"re_pair"}}""")
        waitFor("a new screen") { prefs.getScreenId().let { it != null && it != screenId } }
        assertTrue(pairingCode().isNotEmpty())
        // prefs.clear() in returnToPairing also drops the recorded command id.
        assertEquals(null, prefs.getLastCommandId())
    }

    @Test
    fun deletedScreenWipesAndPairsAgain() {
        val screenId = claimed()
        // After the first heartbeat, the version bump queues one sync only, and none is left to run after the wipe.
        waitFor("a heartbeat") { row(screenId).contains(""""last_seen_at":"""") }
        Backend.publish(owner, screenId)
        Backend.updateScreen(screenId, """{"content_version":2}""")
        waitFor("the sync") { prefs.getContentVersion() == 2L }
        assertTrue(mediaDir.list()!!.isNotEmpty())
        Backend.call("DELETE", "/rest/v1/tv_screens?id=eq.$screenId")
        waitFor("a new screen") { prefs.getScreenId().let { it != null && it != screenId } }
        assertNotEquals(screenId, prefs.getScreenId())
        assertTrue(pairingCode().isNotEmpty())
        // After the wipe the media directory is empty or missing, and the content version reads
        // back as -1.
        assertEquals(0, mediaDir.list()?.size ?: 0)
        assertEquals(-1L, prefs.getContentVersion())
        assertEquals(0, container.childCount)
    }
}
