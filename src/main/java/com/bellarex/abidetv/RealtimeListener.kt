/*
 * Keeps a Supabase realtime subscription open on a single tv_screens row and passes its updates
 * and deletion to the two callbacks. start() launches one loop on the given scope. Each pass opens
 * a channel, attaches an update flow and a delete flow, subscribes and waits until the channel
 * drops. It then tears the channel down and retries after an exponential backoff. handleRecord
 * turns each update's raw JSON record into a ScreenUpdate, and stop() cancels the loop together
 * with its collectors.
 */
package com.bellarex.abidetv

import android.util.Log
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Postgres-changes listener for tv_screens (owner_id, content_version, command, name).
 */
class RealtimeListener(
    private val client: SupabaseClient,
    private val screenId: String,
    private val scope: CoroutineScope,
    private val json: Json,
    private val onDeleted: () -> Unit,
    private val onUpdate: (ScreenUpdate) -> Unit,
) {
    /**
     * Each field is null when the column is missing, JSON null or unparseable, so receivers cannot
     * tell "cleared" from "not sent".
     */
    data class ScreenUpdate(
        val ownerId: String?,
        val contentVersion: Long?,
        val command: CommandInfo?,
        val name: String?,
    )

    /**
     * Non-null and active only while the reconnect loop runs; start() checks it so that repeated
     * calls do not open duplicate channels.
     */
    private var job: Job? = null

    fun start() {
        if (job?.isActive == true) return
        job = scope.launch {
            // The backoff doubles after each failed or dropped pass: 2s, 4s, 8s, 16s, 32s, then
            // capped at 60s.
            var backoffMs = 2000L
            while (isActive) {
                var channel: RealtimeChannel? = null
                var changeJob: Job? = null
                try {
                    val ch = client.realtime.channel("screen-$screenId")
                    channel = ch

                    // Both flows filter on id equal to screenId, so events for other screens never
                    // reach the callbacks. They are declared before subscribe() so the join
                    // includes them.
                    val changeFlow = ch.postgresChangeFlow<PostgresAction.Update>("public") {
                        table = "tv_screens"
                        filter("id", FilterOperator.EQ, screenId)
                    }
                    val deleteFlow = ch.postgresChangeFlow<PostgresAction.Delete>("public") {
                        table = "tv_screens"
                        filter("id", FilterOperator.EQ, screenId)
                    }

                    // Launched as a child of the loop job, so stop() also cancels both collectors
                    // even if this pass never reaches its own cancel.
                    changeJob = launch {
                        launch { changeFlow.collect { handleRecord(it) } }
                        launch {
                            deleteFlow.collect {
                                Log.i(TAG, "Screen row deleted (realtime)")
                                onDeleted()
                            }
                        }
                    }

                    ch.subscribe()
                    // If SUBSCRIBED does not arrive within 20s, the timeout exception lands in the
                    // catch below and the pass is retried after the backoff.
                    withTimeout(SUBSCRIBE_TIMEOUT_MS) {
                        ch.status.first { it == RealtimeChannel.Status.SUBSCRIBED }
                    }
                    Log.i(TAG, "Realtime subscribed for screen $screenId")
                    // Reset the backoff once a subscription succeeds.
                    backoffMs = 2000L
                    // Keep flow drain alive until channel drops, then outer loop reconnects.
                    ch.status.first { it == RealtimeChannel.Status.UNSUBSCRIBED }
                    Log.w(TAG, "Realtime channel dropped; reconnecting")
                } catch (e: Throwable) {
                    // Errors after stop() are cancellations and are not logged.
                    if (isActive) Log.w(TAG, "Realtime error: ${e.message}")
                }

                changeJob?.cancel()
                channel?.let { ch ->
                    withContext(NonCancellable) {
                        runCatching { ch.unsubscribe() }
                        runCatching { client.realtime.removeChannel(ch) }
                    }
                }

                // Exits the loop without sleeping once the job is cancelled.
                if (!isActive) return@launch
                delay(backoffMs)
                backoffMs = (backoffMs * 2).coerceAtMost(60_000L)
            }
        }
    }

    fun stop() {
        // After this, start() launches a fresh loop with the backoff back at 2s.
        job?.cancel()
        job = null
    }

    private fun handleRecord(action: PostgresAction.Update) {
        val record = action.record
        val ownerId = record["owner_id"]?.takeIf { it !is JsonNull }?.jsonPrimitive?.contentOrNull
        val version = record["content_version"]?.takeIf { it !is JsonNull }?.jsonPrimitive?.longOrNull
        // A command that fails to decode becomes null, so the other fields are still delivered.
        val command = record["command"]?.takeIf { it !is JsonNull }?.let {
            runCatching { json.decodeFromJsonElement<CommandInfo>(it) }.getOrNull()
        }
        val name = record["name"]?.takeIf { it !is JsonNull }?.jsonPrimitive?.contentOrNull
        onUpdate(
            ScreenUpdate(
                ownerId = ownerId,
                contentVersion = version,
                command = command,
                name = name,
            )
        )
    }

    private companion object {
        const val TAG = "AbideTvRealtime"
        const val SUBSCRIBE_TIMEOUT_MS = 20_000L
    }
}
