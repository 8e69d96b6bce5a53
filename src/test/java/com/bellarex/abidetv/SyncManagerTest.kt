/*
 * Tests SyncManager against a Supabase client whose mock HTTP engine serves the manifest for the
 * tv_get_manifest RPC, fails any path ending in missing.png, and answers every other path with
 * four bytes while recording the file name. Each test runs sync() against the app's files
 * directory and a shared Prefs, then checks which files were fetched, what is left in the media
 * folder and what is cached.
 */
package com.bellarex.abidetv

import org.robolectric.RuntimeEnvironment
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.storage.Storage
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.headersOf
import java.io.File
import java.io.IOException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(context)
    private val downloads = mutableListOf<String>()
    /**
     * A var so that a test can change the RPC reply between sync() calls.
     */
    private var manifestJson = manifest(sizeBytes = 4)

    private val client = createSupabaseClient("http://backend.test", "key") {
        httpEngine = MockEngine { request ->
            val path = request.url.encodedPath
            when {
                path.endsWith("/rpc/tv_get_manifest") ->
                    respond(manifestJson, headers = headersOf("Content-Type", "application/json"))
                // Throwing here makes the download of media item b fail, yet the first test still
                // expects sync() to return the manifest.
                path.endsWith("missing.png") -> throw IOException("connection reset")
                else -> { downloads += path.substringAfterLast('/'); respond(byteArrayOf(1, 2, 3, 4)) }
            }
        }
        install(Postgrest)
        install(Storage)
    }
    private val sync = SyncManager(context, client, Json { ignoreUnknownKeys = true }, MainScope(), prefs)
    private val mediaDir = File(context.filesDir, "media")

    /**
     * The manifest has one sized image, one video whose download always fails and one web item
     * with no storage path; the extra "unknown" key only decodes because of ignoreUnknownKeys.
     */
    private fun manifest(sizeBytes: Int, version: Int = 3) = """{"screen":{"id":"s1","content_version":$version},"media":[
        {"id":"a","kind":"image","storage_path":"o/a.png","metadata":{"size_bytes":$sizeBytes}},
        {"id":"b","kind":"video","storage_path":"o/missing.png"},
        {"id":"w","kind":"web","url":"https://example.org"}],"unknown":1}"""

    @Test
    fun downloadsOnlyWhatIsMissingOrOfTheWrongSizeAndPrunesTheRest() = runBlocking {
        mediaDir.mkdirs()
        File(mediaDir, "old.mp4").writeText("x")
        File(mediaDir, "a.png.part").writeText("x")
        // "wrong size" is 10 bytes against the manifest's 4, so a.png must be fetched again, while
        // old.mp4 and a.png.part are not in the manifest and are expected to be removed.
        File(mediaDir, "a.png").writeText("wrong size")
        assertEquals(3L, sync.sync()!!.screen.content_version)
        assertEquals(listOf("a.png"), downloads)
        assertEquals(listOf("a.png"), mediaDir.list()!!.toList())
        assertEquals(4L, File(mediaDir, "a.png").length())
        assertEquals(3L, prefs.getContentVersion())

        // This time a.png is already 4 bytes, so no new download is recorded.
        sync.sync()
        assertEquals(listOf("a.png"), downloads)
    }

    @Test
    fun aManifestThatFailsToDecodeKeepsTheCache() = runBlocking {
        sync.sync()
        val saved = File(context.filesDir, "manifest.json").readText()
        // This has no id or content_version, so decoding fails and the earlier manifest.json must
        // stay unchanged.
        manifestJson = """{"screen":{}}"""
        assertNull(sync.sync())
        assertEquals(saved, File(context.filesDir, "manifest.json").readText())
        assertEquals(3L, sync.loadCached()!!.screen.content_version)
        assertFalse(sync.syncing.value)
    }
}
