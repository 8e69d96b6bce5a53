/*
 * Polls the backend every minute through a PostgREST RPC, sending device status and the last
 * handled command id. A returned content_version that differs from the stored one requests a sync,
 * and any returned command goes to the command handler. Errors are logged without ending the loop;
 * a REST error naming the missing-screen marker also fires onScreenDeleted.
 */
package com.bellarex.abidetv

import android.util.Log
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * 60s tick. Sends a status JSON + last-seen command id, gets back the
 * current `content_version` and the next pending command (if any).
 */
class HeartbeatLoop(
    private val client: SupabaseClient,
    private val json: Json,
    private val prefs: Prefs,
    private val syncManager: SyncManager,
    private val commandHandler: CommandHandler,
    private val scope: CoroutineScope,
    private val onScreenDeleted: () -> Unit,
    private val statusProvider: () -> JsonObject,
) {
    private companion object {
        const val TAG = "AbideTvHeartbeat"
        const val INTERVAL_MS: Long = 60_000
        // PostgREST message text we treat as "row was deleted, re-pair".
        const val SCREEN_GONE_MARKER = "No screen registered"
    }

    private var job: Job? = null

    fun start() {
        // Makes repeated start calls a no-op while the loop is running, so only one loop polls at
        // a time.
        if (job?.isActive == true) return
        job = scope.launch(Dispatchers.IO) {
            while (isActive) {
                try { tick() }
                catch (e: Throwable) {
                    Log.w(TAG, "Heartbeat failed: ${e.message}")
                    // If the server says our row is gone, notify the owner.
                    if (e is RestException && e.message?.contains(SCREEN_GONE_MARKER) == true) {
                        onScreenDeleted()
                    }
                }
                // The delay follows both success and failure, so a failing server is retried at
                // the same 60-second pace rather than in a tight loop.
                delay(INTERVAL_MS)
            }
        }
    }

    /**
     * Cancelling and clearing the job lets a later start launch a fresh loop.
     */
    fun stop() { job?.cancel(); job = null }

    suspend fun tick() {
        val params = buildJsonObject {
            put("p_status", statusProvider())
            put("p_last_command_id", JsonPrimitive(prefs.getLastCommandId()))
        }
        val raw = client.postgrest.rpc("tv_heartbeat", params).data
        val resp = json.decodeFromString(HeartbeatResponse.serializer(), raw)

        // Compares for inequality, not greater-than, so a lower server version also triggers a
        // sync.
        if (resp.content_version != prefs.getContentVersion()) {
            Log.i(TAG, "content_version ${prefs.getContentVersion()} -> ${resp.content_version}; syncing")
            syncManager.requestSync()
        }
        resp.command?.let { commandHandler.handle(it) }
    }
}
