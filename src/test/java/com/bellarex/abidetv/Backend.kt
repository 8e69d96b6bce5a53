/*
 * Starts the local Node server in stubs/supabase.js the first time the object is used, unless
 * something is already listening on port 54321, and then acts as the owner side in tests. Every
 * request goes through send, which adds the service key headers and returns only the response
 * body. claim, updateScreen and publish write the rows a dashboard would write: a claim by pairing
 * code, a screen update, or a media, playlist and schedule chain for one screen.
 */
package com.bellarex.abidetv

import java.io.File
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64
import java.util.UUID

/** The backend stand-in in stubs/, started once for the test run, and the publisher's side of it. */
object Backend {
    private const val URL = "http://127.0.0.1:54321"
    private const val SERVICE_KEY = "local-service-key"
    private val http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
    /**
     * publish uploads these bytes, and JobsTest compares downloaded files against them byte for
     * byte.
     */
    val PNG: ByteArray = Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
    )

    /**
     * A successful connect counts as listening; the socket is closed at once.
     */
    private fun listening() = runCatching { Socket("127.0.0.1", 54321).close() }.isSuccess

    init {
        // An existing listener on the port is reused, and no process is started.
        if (!listening()) {
            // stdout and stderr are merged into target/stub.log.
            val node = ProcessBuilder("node", "stubs/supabase.js").redirectErrorStream(true)
                .redirectOutput(File("target/stub.log")).start()
            Runtime.getRuntime().addShutdownHook(Thread { node.destroy() })
            // Polls up to 100 times at 100 ms, about ten seconds; if the port never opens, the
            // loop ends without an error.
            for (attempt in 1..100) {
                if (listening()) break
                Thread.sleep(100)
            }
        }
    }

    fun call(method: String, path: String, body: String = "") = send(method, path, HttpRequest.BodyPublishers.ofString(body))

    /**
     * The service key goes in both apikey and Bearer headers, and Prefer return=representation
     * makes the REST API echo written rows. The body is returned whatever the status.
     */
    private fun send(method: String, path: String, body: HttpRequest.BodyPublisher, type: String = "application/json"): String =
        http.send(
            HttpRequest.newBuilder(URI("$URL$path"))
                .header("apikey", SERVICE_KEY).header("Authorization", "Bearer $SERVICE_KEY")
                .header("Content-Type", type).header("Prefer", "return=representation")
                .method(method, body).build(),
            HttpResponse.BodyHandlers.ofString(),
        ).body()

    /**
     * Sets the owner on whichever row has this pairing code, as a claim from the owner's side
     * would.
     */
    fun claim(code: String, owner: String) = call("PATCH", "/rest/v1/tv_screens?pairing_code=eq.$code", """{"owner_id":"$owner"}""")

    fun updateScreen(screenId: String, patch: String) = call("PATCH", "/rest/v1/tv_screens?id=eq.$screenId", patch)

    /** Uploads an image (or takes a web page) and schedules a playlist of it all day on the screen; returns the media id. */
    fun publish(owner: String, screenId: String, kind: String = "image"): String {
        // Fresh ids on every call keep repeated publishes in one test from colliding.
        val media = UUID.randomUUID().toString()
        val playlist = UUID.randomUUID().toString()
        // A "web" item skips the upload but still gets the PNG's storage path and metadata in its
        // row.
        if (kind == "image") {
            send("POST", "/storage/v1/object/tv-media/$owner/$media.png", HttpRequest.BodyPublishers.ofByteArray(PNG), "image/png")
        }
        call("POST", "/rest/v1/tv_media", """{"id":"$media","owner_id":"$owner","kind":"$kind","url":"$URL/",
            "storage_path":"$owner/$media.png","metadata":{"size_bytes":${PNG.size},"mime":"image/png"}}""")
        // One item shown for 5 seconds.
        call("POST", "/rest/v1/tv_playlists", """{"id":"$playlist","owner_id":"$owner","name":"Lobby",
            "items":[{"id":"${UUID.randomUUID()}","media_id":"$media","duration_seconds":5}]}""")
        call("POST", "/rest/v1/tv_schedules", """{"id":"${UUID.randomUUID()}","owner_id":"$owner",
            "playlist_id":"$playlist","screen_id":"$screenId"}""")
        return media
    }
}
