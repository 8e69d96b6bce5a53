/*
 * Builds the backend client, wires the sync, player, command and heartbeat parts together, and
 * runs the boot sequence that decides between pairing, waiting and playing. The `claimed` flow is
 * the gate: it can be set from the cached manifest, from the screen row check or from a realtime
 * update, and `bootstrap` suspends on it before it syncs and starts the heartbeat. `playerActive`
 * records whether playback has started, so it is not started twice and realtime version changes
 * only trigger syncs while playing. Every coroutine runs on `MainScope`, so view updates stay on
 * the main thread. `returnToPairing` tears this state down in order and boots again.
 */
package com.bellarex.abidetv

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.edit
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.SessionManager
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.user.UserSession
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.storage.Storage
import java.time.Instant
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The player's only screen: pairs, waits for the claim, then plays the synced manifest and
 * reports in by heartbeat and realtime until the screen is deleted or re-paired.
 */
class MainActivity : Activity() {
    /**
     * Runs on the main thread; cancelling it in onDestroy ends every loop and collector launched
     * from this activity.
     */
    private val scope = MainScope()
    /**
     * ignoreUnknownKeys lets screen rows with extra columns decode; encodeDefaults writes default
     * fields when the session is stored.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private lateinit var prefs: Prefs
    private lateinit var client: SupabaseClient
    internal lateinit var syncManager: SyncManager
    internal lateinit var playerEngine: PlayerEngine
    private lateinit var commandHandler: CommandHandler
    private lateinit var heartbeat: HeartbeatLoop
    /**
     * Created only once a screen id is known, and set back to null when returning to pairing.
     */
    private var realtime: RealtimeListener? = null
    /**
     * Kept so returnToPairing can cancel a boot still stuck in pair(), in the claim wait, or in
     * its minute loop.
     */
    private var bootJob: Job? = null
    internal val claimed = MutableStateFlow(false)
    /**
     * Guards the final play() in bootstrap when the cached manifest already started playback.
     */
    internal var playerActive = false
    private lateinit var root: FrameLayout
    private lateinit var container: FrameLayout
    private lateinit var message: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        root = findViewById<FrameLayout>(R.id.root)!!
        container = findViewById<FrameLayout>(R.id.player_container)!!
        message = findViewById<TextView>(R.id.message)!!
        prefs = Prefs(this)
        // The Auth plugin stores its session through sessionStore(), so a restarted activity
        // reuses the same anonymous user.
        client = createSupabaseClient(getString(R.string.supabase_url), getString(R.string.supabase_anon_key)) {
            install(Auth) { sessionManager = sessionStore() }
            install(Postgrest)
            install(Realtime)
            install(Storage)
        }
        syncManager = SyncManager(this, client, json, scope, prefs)
        playerEngine = PlayerEngine(this, container, scope, syncManager::localFileFor)
        commandHandler = CommandHandler(prefs, syncManager, scope, ::rePair)
        // The trailing lambda builds the status object again on each beat; JobsTest checks for
        // exactly these five keys.
        heartbeat = HeartbeatLoop(client, json, prefs, syncManager, commandHandler, scope, onCreateScreenDeleted) {
            buildJsonObject {
                put("current_playlist_id", playerEngine.currentPlaylistId)
                put("online", playerEngine.isOnline)
                put("last_sync_at", syncManager.getLastSyncAtMillis())
                put("syncing", syncManager.syncing.value)
                put("content_version", prefs.getContentVersion())
            }
        }
        // Both collectors start before bootstrap, so the first manifest or network change is not
        // missed.
        scope.launch { syncManager.manifest.collect(manifestCollector) }
        scope.launch { connectivity().collect(onlineStatusCollector()) }
        bootstrap()
    }

    /**
     * Stops the loops that call back into the activity first; scope.cancel() then ends all
     * remaining coroutines.
     */
    override fun onDestroy() {
        heartbeat.stop()
        realtime?.stop()
        playerEngine.stop()
        scope.cancel()
        super.onDestroy()
    }

    private fun bootstrap() {
        // Stored so that returnToPairing can cancel this boot.
        bootJob = scope.launch {
            // A claimed screen plays its cached manifest at once, before the session or the network answers.
            if (prefs.getScreenId() != null && syncManager.loadCached() != null) {
                claimed.value = true
                play()
            }
            client.auth.sessionStatus.first(bootstrapSessionReady)
            // A new device has no stored id, so it pairs here; pair() only returns once a row
            // exists.
            val screenId = prefs.getScreenId() ?: pair()
            // Realtime starts before the row check, so a claim that lands while the check runs
            // still sets claimed.
            startRealtime(screenId)
            // A failed check is only logged; the boot still goes on and waits for a claim through
            // realtime.
            runCatching {
                client.from("tv_screens").select { filter { eq("id", screenId) } }.decodeList<JsonObject>()
            }.onSuccess { rows ->
                if (rows.isEmpty()) return@launch onScreenDeleted()
                // For example, {"owner_id":null} or a row without the key leaves the screen
                // unclaimed.
                if (rows[0]["owner_id"].let { it != null && it !is JsonNull }) claimed.value = true
            }.onFailure { Log.w(TAG, "Screen check failed: ${it.message}") }

            claimed.first(awaitClaimViaRealtimeReady)
            // Skipped when the cached manifest already started playback above.
            if (!playerActive) play()
            syncManager.sync()
            heartbeat.start()
        }
    }

    /**
     * As an extension on the boot coroutine's scope, the minute loop is a child of bootJob and
     * ends when that job is cancelled.
     */
    private fun CoroutineScope.play() {
        message.visibility = View.GONE
        playerActive = true
        refreshPlayback()
        launch {
            while (isActive) {
                // The schedule is resolved again at each minute, so windows open and close on time.
                delay(60_000 - System.currentTimeMillis() % 60_000)
                refreshPlayback()
            }
        }
    }

    /** Registers a new screen row, retrying until the backend answers, and shows its code. */
    private suspend fun pair(): String {
        // Every failure is retried after RETRY_MS until an insert succeeds or the boot is
        // cancelled.
        while (true) {
            try {
                // Signs in anonymously only when no session exists, so a retry reuses the user
                // from an earlier attempt.
                if (client.auth.currentSessionOrNull() == null) client.auth.signInAnonymously()
                // Six picks from the 32 letters of PAIRING_ALPHABET give 32^6, about 1.07 billion
                // codes.
                val code = (1..6).map { PAIRING_ALPHABET.random() }.joinToString("")
                val userId = client.auth.currentUserOrNull()!!.id
                // select() makes the insert return the new row, which supplies the screen id.
                val row = client.from("tv_screens").insert(NewScreenRow(userId, code)) { select() }
                    .decodeSingle<ScreenInfo>()
                // The id is stored before the code is shown, so the next launch skips pairing and
                // goes straight to the row check.
                prefs.setScreenId(row.id)
                message.text = getString(R.string.pairing_code, code)
                Log.i(TAG, "Pairing code $code for screen ${row.id}")
                return row.id
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Pairing failed: ${e.message}")
                delay(RETRY_MS)
            }
        }
    }

    private fun startRealtime(screenId: String) {
        realtime = RealtimeListener(client, screenId, scope, json, onDeleted = startRealtimeScreenDeleted) { update ->
            if (update.ownerId != null) claimed.value = true
            // Only while playing, since before the claim bootstrap syncs anyway. With 4 stored, an
            // update carrying 5 requests a sync, and one without content_version does not.
            if (playerActive && update.contentVersion != null && update.contentVersion != prefs.getContentVersion()) {
                syncManager.requestSync()
            }
            // CommandHandler drops ids it has already run, so a command seen by both heartbeat and
            // realtime runs once.
            update.command?.let { commandHandler.handle(it) }
            update.name?.let { Log.i(TAG, "Screen name: $it") }
        }.also { it.start() }
    }

    internal fun refreshPlayback() {
        // Without a manifest, playback and the message are left as they are.
        val manifest = syncManager.manifest.value ?: return
        // render returns whether anything is playing for the playlist the schedule picks now.
        val playing = playerEngine.render(manifest, ScheduleResolver.resolveActivePlaylistId(manifest, Instant.now()))
        // The listener removes itself after one layout, so each refresh applies the rotation once,
        // on the layout that requestLayout forces.
        root.addOnLayoutChangeListener(ApplyRotationLayoutListener(container, manifest.screen.rotation))
        root.requestLayout()
        // The text is always set, but it is only shown when nothing plays.
        message.text = getString(R.string.nothing_scheduled)
        message.visibility = if (playing) View.GONE else View.VISIBLE
    }

    /** Called from the heartbeat's IO thread and from realtime. */
    fun onScreenDeleted() = returnToPairing("screen deleted", screenDeletedWipe)

    /**
     * Used by CommandHandler for a "re_pair" command.
     */
    fun rePair() = returnToPairing("re-pair", rePairWipe)

    /**
     * Runs on the main scope, so callers on the heartbeat's IO thread have their view changes
     * moved to the main thread. bootJob is cancelled first so that its claim wait and minute loop
     * end, then the heartbeat and realtime stop so that no further commands arrive. claimed is
     * reset so the new boot waits for a fresh claim, and prefs.clear() removes the screen id, so
     * bootstrap pairs again.
     */
    private fun returnToPairing(reason: String, wipe: suspend CoroutineScope.() -> Unit) {
        scope.launch {
            Log.i(TAG, "Returning to pairing: $reason")
            bootJob?.cancel()
            heartbeat.stop()
            realtime?.stop()
            realtime = null
            playerActive = false
            playerEngine.stop()
            claimed.value = false
            // The wipe runs on IO and is not awaited; the steps below continue at once.
            scope.launch(Dispatchers.IO, block = wipe)
            prefs.clear()
            message.text = ""
            message.visibility = View.VISIBLE
            bootstrap()
        }
    }

    /**
     * Emits true or false for the default network. For example, onAvailable twice in a row yields
     * a single true after distinctUntilChanged.
     */
    private fun connectivity() = callbackFlow {
        val cm = getSystemService(ConnectivityManager::class.java)!!
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { trySend(true) }
            override fun onLost(network: Network) { trySend(false) }
        }
        // Gives collectors a value at once, before any callback fires.
        trySend(cm.activeNetwork != null)
        cm.registerDefaultNetworkCallback(callback)
        // The callback is unregistered when the collector is cancelled, for example by
        // scope.cancel() in onDestroy.
        awaitClose { cm.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged()

    /** Keeps the device's auth session in the app's own storage, so a restarted TV keeps its screen. */
    private fun sessionStore(): SessionManager {
        // The session is kept as JSON under KEY_SESSION in this private preferences file;
        // deleteSession removes only that key.
        val sp = getSharedPreferences("abide_tv_auth", Context.MODE_PRIVATE)
        return object : SessionManager {
            override suspend fun saveSession(session: UserSession) =
                sp.edit { putString(KEY_SESSION, json.encodeToString(UserSession.serializer(), session)) }
            override suspend fun loadSession() =
                sp.getString(KEY_SESSION, null)?.let { json.decodeFromString(UserSession.serializer(), it) }
            override suspend fun deleteSession() = sp.edit { remove(KEY_SESSION) }
        }
    }

    private companion object {
        const val TAG = "AbideTvMain"
        const val KEY_SESSION = "session"
        const val RETRY_MS = 5_000L
        /**
         * Leaves out I, O, 0 and 1.
         */
        const val PAIRING_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    }
}
