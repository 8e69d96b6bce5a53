/*
 * Drives HeartbeatLoop and CommandHandler against a Ktor MockEngine that records the last path
 * segment of each request. A "tv_heartbeat" call answers with the mutable `heartbeat` body, and
 * any other call answers with a fixed manifest at content version 4, the same version stored in
 * prefs. Syncs are launched on MainScope, so waitForCalls idles the Robolectric main looper while
 * polling until enough calls are recorded.
 */
package com.bellarex.abidetv

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The heartbeat's rules, and the command handler that it hands commands to. */
@RunWith(RobolectricTestRunner::class)
class HeartbeatLoopTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Version 4 matches the mock heartbeat, so the default beat asks for no sync.
     */
    private val prefs = Prefs(context).apply { setContentVersion(4) }
    private val calls = mutableListOf<String>()
    private var heartbeat = """{"content_version":4}"""
    private var status = HttpStatusCode.OK
    private var deleted = 0
    private var rePairs = 0

    private val client = createSupabaseClient("http://backend.test", "key") {
        // Each request's last path segment is recorded, for example "tv_get_manifest" for a
        // manifest fetch.
        httpEngine = MockEngine { request ->
            calls += request.url.encodedPath.substringAfterLast('/')
            val body = if (calls.last() == "tv_heartbeat") heartbeat else """{"screen":{"id":"s1","content_version":4}}"""
            respond(body, status, headersOf("Content-Type", "application/json"))
        }
        install(Postgrest)
    }
    private val scope = MainScope()
    private val json = Json { ignoreUnknownKeys = true }
    private val sync = SyncManager(context, client, json, scope, prefs)
    private val commands = CommandHandler(prefs, sync, scope) { rePairs++ }
    private val loop = HeartbeatLoop(client, json, prefs, sync, commands, scope, { deleted++ }) { JsonObject(emptyMap()) }

    private fun waitForCalls(n: Int) {
        // Polls up to 200 times at 10 ms, idling the main looper each time so that launched syncs
        // can run.
        repeat(200) { if (calls.size >= n) return; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }

    @Test
    fun anotherContentVersionStartsASync() = runBlocking {
        loop.tick()
        assertEquals(listOf("tv_heartbeat"), calls)
        heartbeat = """{"content_version":5}"""
        loop.tick()
        waitForCalls(3)
        assertEquals(listOf("tv_heartbeat", "tv_heartbeat", "tv_get_manifest"), calls)
    }

    @Test
    fun onlyNoScreenRegisteredMeansTheScreenWasDeleted() {
        status = HttpStatusCode.BadRequest
        heartbeat = """{"code":"P0001","message":"permission denied"}"""
        loop.start()
        waitForCalls(1)
        // Gives the failing loop time to run more beats, so a wrong deletion would show up.
        Thread.sleep(200)
        assertEquals(0, deleted)
        loop.stop()
        heartbeat = """{"code":"P0001","message":"No screen registered for this device"}"""
        loop.start()
        repeat(200) { if (deleted == 0) Thread.sleep(10) }
        loop.stop()
        assertEquals(1, deleted)
    }

    @Test
    fun eachCommandRunsOnceAndUnknownOnesAreOnlyRecorded() = runBlocking {
        heartbeat = """{"content_version":4,"command":{"id":"c1","type":"sync"}}"""
        loop.tick()
        loop.tick()
        waitForCalls(3)
        Thread.sleep(200)
        assertEquals(listOf("tv_get_manifest", "tv_heartbeat", "tv_heartbeat"), calls.sorted())
        // "reboot" is unknown, so it only updates the recorded id; c3 sent twice calls rePair
        // once.
        commands.handle(CommandInfo("c2", "reboot"))
        commands.handle(CommandInfo("c3", "re_pair"))
        commands.handle(CommandInfo("c3", "re_pair"))
        assertEquals("c3", prefs.getLastCommandId())
        assertEquals(1, rePairs)
    }
}
