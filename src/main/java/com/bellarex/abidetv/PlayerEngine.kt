/*
 * Shows a playlist inside one container by splitting it into percentage-positioned zone frames,
 * each driven by its own ZoneController. render resolves the playlist, its layout and each zone's
 * ordered items, then compares a signature string with the last one and rebuilds only when it
 * differs. A rebuild releases every controller, adds one frame per zone, sizes the frames after
 * layout, and then starts each controller's coroutine loop. Each loop shows an item, waits for it
 * to finish, and fades to the next. The container's size changes and setConnected feed back into
 * the live controllers.
 */
package com.bellarex.abidetv

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.Coil
import coil.request.ErrorResult
import coil.request.ImageRequest
import java.io.File
import kotlin.coroutines.resume
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Renders a publisher playlist inside a fixed-size container, obeying the bound
 * layout: one playback zone per layout zone, each independently cycling its
 * assigned items ([PlaylistItem.zone_key] onto [Zone.key]).
 *
 * Playback per item:
 *   - image / video  -> always play, from the local file resolved through
 *     [localFileResolver].
 *   - web            -> online only (never cached). An offline web item shows an
 *     offline placeholder, refreshed when connectivity changes.
 *
 * Advancement: video by its real duration; image/web by its configured
 * duration_seconds. Items are transitioned with a simple crossfade.
 */
class PlayerEngine(
    private val context: Context,
    private val container: FrameLayout,
    private val scope: CoroutineScope,
    private val localFileResolver: (MediaInfo) -> File?,
) {
    /**
     * Pairs a playlist row with its media record and the local file found by the resolver; file is
     * null for web media or when the resolver finds nothing.
     */
    private data class ZoneItem(
        val item: PlaylistItem,
        val media: MediaInfo,
        val file: File?,
    )

    /**
     * Describes what is on screen now; stop resets it to null so the next render always rebuilds.
     */
    private var signature: String? = null
    /**
     * Used only to remove a player listener on the main looper after its coroutine is cancelled.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Read by showWeb when it picks between the page and the placeholder; changed only through
     * setConnected.
     */
    @Volatile var isOnline: Boolean = true
        private set
    /**
     * One controller per zone, in zone order; cleared together with the container's views.
     */
    private val controllers = mutableListOf<ZoneController>()

    /**
     * Updated even when render skips the rebuild, so it tracks the latest request.
     */
    var currentPlaylistId: String? = null
        private set

    init {
        // Only a change in width or height reapplies bounds, because zones are fractions of the
        // size; a pure move at the same size is ignored.
        container.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, or, ob ->
            if ((r - l) != (or - ol) || (b - t) != (ob - ot)) applyZoneBounds()
        }
    }

    /**
     * (Re)render the given playlist. Returns false, after stopping playback, if the
     * playlist is absent from the manifest.
     */
    fun render(manifest: Manifest, playlistId: String?): Boolean {
        // A null id or an id missing from the manifest stops playback and returns false.
        val playlist = playlistId?.let { id -> manifest.playlists.firstOrNull { it.id == id } }
            ?: run {
                stop()
                return false
            }

        // A missing or unknown layout_id leaves layout null, which also turns off the zone_key
        // filter below, so every item goes to the single "main" zone.
        val layout = playlist.layout_id?.let { id -> manifest.layouts.firstOrNull { it.id == id } }
        // No template = single full-canvas zone "main".
        val zones = layout?.zones?.takeIf { it.isNotEmpty() }
            ?: listOf(Zone(key = "main", x = 0.0, y = 0.0, w = 100.0, h = 100.0))

        // If two media records share an id, the later one wins; items whose media_id is not found
        // are dropped.
        val mediaById = manifest.media.associateBy { it.id }

        // Per zone, the ordered playable assets. Unknown media ids are skipped.
        // A zone with no assigned rows plays nothing rather than borrowing
        // another zone's content.
        val zoneItems = zones.associate { zone ->
            zone.key to playlist.items.asSequence()
                .filter { layout == null || it.zone_key == zone.key }
                .sortedBy { it.position }
                .mapNotNull { item ->
                    val media = mediaById[item.media_id] ?: return@mapNotNull null
                    // Web items are never resolved to a file; the resolver may still return null
                    // for image or video items, which then fail when shown.
                    val file = if (media.kind != "web") localFileResolver(media) else null
                    ZoneItem(item, media, file)
                }
                .toList()
        }

        // The signature records whether each file exists, so a file that appears after the last
        // render changes it and forces a rebuild.
        val sig = buildSignature(playlist, zones, zoneItems, manifest.screen.rotation)
        // Same content and geometry: keep playing without restarting any zone.
        if (sig == signature) {
            currentPlaylistId = playlistId
            return true
        }
        Log.i(
            TAG,
            "Rendering playlist ${playlist.name} (${zones.size} zone(s))",
        )

        // Full rebuild: release players/WebViews before recreating.
        releaseControllers()
        signature = sig
        currentPlaylistId = playlistId

        for (zone in zones) {
            // Each frame starts at MATCH_PARENT; applyZoneBounds gives it its real size and
            // offset.
            val frame = FrameLayout(context)
            container.addView(frame, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // A zone with no items gets an empty list, and its controller's start returns at once.
            controllers.add(ZoneController(zone, frame, zoneItems[zone.key] ?: emptyList()))
        }
        // Bounds are posted before the loops start, so they apply once the container has a size.
        applyZoneBounds()
        controllers.forEach { it.start() }
        return true
    }

    /**
     * Clearing the signature means rendering the same playlist again rebuilds it instead of
     * treating it as unchanged.
     */
    fun stop() {
        releaseControllers()
        signature = null
        currentPlaylistId = null
    }

    fun setConnected(online: Boolean) {
        // Repeated reports of the same state are ignored, so a web zone is not reloaded.
        if (isOnline == online) return
        isOnline = online
        controllers.forEach { it.onConnectivityChanged() }
    }

    /**
     * Controllers release their players and WebViews before their frames leave the container.
     */
    private fun releaseControllers() {
        controllers.forEach { it.release() }
        controllers.clear()
        container.removeAllViews()
    }

    // Zone bounds: percentages of the container.

    private fun applyZoneBounds() {
        // Posting defers the work until the container has been measured; a zero size skips it, and
        // the layout listener applies bounds once the size changes.
        container.post {
            val w = container.width
            val h = container.height
            if (w <= 0 || h <= 0) return@post
            for (controller in controllers) {
                val zone = controller.zone
                // Example: x=25, w=50 on a 1920 px width gives left 480 and right 1440, so 960 px
                // wide; rounding both edges keeps neighbouring zones flush.
                val left = (zone.x / 100.0 * w).roundToInt()
                val top = (zone.y / 100.0 * h).roundToInt()
                val right = ((zone.x + zone.w) / 100.0 * w).roundToInt()
                val bottom = ((zone.y + zone.h) / 100.0 * h).roundToInt()
                // A zone that rounds to zero width or height still gets 1 px.
                val lp = FrameLayout.LayoutParams(
                    (right - left).coerceAtLeast(1),
                    (bottom - top).coerceAtLeast(1),
                )
                lp.leftMargin = left
                lp.topMargin = top
                controller.frame.layoutParams = lp
            }
        }
    }

    private fun buildSignature(
        playlist: PlaylistInfo,
        zones: List<Zone>,
        zoneItems: Map<String, List<ZoneItem>>,
        rotation: Int,
    ) = buildString {
        // Format: rotation|playlistId, then per zone key:x,y,w,h followed by one ;-separated entry
        // per item.
        append(rotation).append('|').append(playlist.id)
        for (zone in zones) {
            append('|').append(zone.key).append(':')
                .append(zone.x).append(',').append(zone.y).append(',')
                .append(zone.w).append(',').append(zone.h)
            for (zi in zoneItems[zone.key] ?: emptyList()) {
                // The entry covers the item id, media id, kind, duration, mute, fit, url and
                // whether the file exists, since any of these changes what is played.
                append(';').append(zi.item.id).append('/').append(zi.media.id)
                    .append('/').append(zi.media.kind).append('/')
                    .append(zi.item.duration_seconds).append('/').append(zi.item.muted)
                    .append('/').append(zi.item.fit).append('/').append(zi.media.url ?: "")
                    .append('/').append(zi.file?.exists() == true)
            }
        }
    }

    /** A fixed-bound frame with its own single-item-at-a-time playback loop. */
    private inner class ZoneController(
        val zone: Zone,
        val frame: FrameLayout,
        private val items: List<ZoneItem>,
    ) {
        /**
         * The playback loop; cancelled by release.
         */
        private var job: Job? = null
        /**
         * The view most recently faded in; transitionTo uses it to find the view to fade out.
         */
        private var currentView: View? = null
        private var playerView: PlayerView? = null
        private var player: ExoPlayer? = null
        private var webView: WebView? = null

        /**
         * Set only after an item was shown successfully; onConnectivityChanged checks it.
         */
        private var currentItem: ZoneItem? = null

        fun start() {
            if (items.isEmpty()) return
            // Items cycle in position order; index grows without bound and is taken modulo the
            // item count, which is never zero here.
            job = scope.launch {
                var index = 0
                var skippedInARow = 0
                while (isActive) {
                    val zi = items[index % items.size]
                    index++
                    val ok = showItem(zi)
                    // Consecutive failures are counted; example with 3 unplayable items: after the
                    // third skip the loop waits RETRY_DELAY_MS, resets the count and tries again.
                    if (!ok) {
                        // Skip to the next item if this one can't play (e.g. missing file).
                        if (++skippedInARow >= items.size) {
                            // Every item in this zone is unplayable; idle and retry.
                            delay(RETRY_DELAY_MS)
                            skippedInARow = 0
                        }
                        continue
                    }
                    skippedInARow = 0
                    currentItem = zi
                    when (zi.media.kind) {
                        "video" -> {
                            val exo = player
                            if (exo != null) {
                                // With REPEAT_MODE_ALL a lone video loops and normally never
                                // reaches STATE_ENDED, so this waits until a playback error or
                                // cancellation, then pauses before showing the item again.
                                if (items.size == 1) {
                                    // Single video item: loop it natively.
                                    exo.repeatMode = Player.REPEAT_MODE_ALL
                                    awaitPlaybackEnd(exo)
                                    delay(RETRY_DELAY_MS)
                                } else {
                                    // Several items: resume when the video ends or errors, then
                                    // move straight to the next item.
                                    exo.repeatMode = Player.REPEAT_MODE_OFF
                                    awaitPlaybackEnd(exo)
                                }
                            }
                        }
                        else -> {
                            // awaitCancellation never returns, so a lone image or web item stays
                            // until release cancels the job.
                            if (items.size == 1) {
                                // Single image / running web item stays on screen.
                                awaitCancellation()
                            }
                            // Durations of zero or less count as 1 second; 10 becomes a 10000 ms
                            // wait.
                            delay(zi.item.duration_seconds.coerceAtLeast(1) * 1000L)
                        }
                    }
                }
            }
        }

        /**
         * Re-showing a web item swaps between the page and the placeholder to match the new state;
         * the running duration timer is not restarted.
         */
        fun onConnectivityChanged() {
            val zi = currentItem ?: return
            if (zi.media.kind == "web") showWeb(zi)
        }

        /**
         * The job is cancelled first so the loop cannot show another item while resources are torn
         * down; the player is detached from its view before release.
         */
        fun release() {
            job?.cancel()
            job = null
            playerView?.player = null
            player?.release()
            player = null
            playerView = null
            webView?.let { wv ->
                runCatching {
                    wv.loadUrl("about:blank")
                    wv.destroy()
                }
            }
            webView = null
            currentView = null
            currentItem = null
        }

        /**
         * An unknown kind returns false and counts as a skip.
         */
        private fun showItem(zi: ZoneItem): Boolean = when (zi.media.kind) {
            "image" -> showImage(zi)
            "video" -> showVideo(zi)
            "web" -> showWeb(zi)
            else -> false
        }

        /**
         * A missing or deleted file returns false so the loop skips the item.
         */
        private fun showImage(zi: ZoneItem): Boolean {
            val file = zi.file?.takeIf { it.exists() } ?: return false
            val view = ImageView(context).apply {
                scaleType = if (zi.item.fit == "fit") ImageView.ScaleType.FIT_CENTER
                            else ImageView.ScaleType.CENTER_CROP
                setBackgroundColor(Color.BLACK)
            }
            // Coil loads asynchronously: the view fades in before the image is decoded, and a
            // decode failure is only logged, so the item still runs its full duration.
            val loader = Coil.imageLoader(view.context)
            val request = ImageRequest.Builder(view.context)
                .data(file)
                .target(view)
                .crossfade(false)
                .listener(object : ImageRequest.Listener {
                    override fun onError(request: ImageRequest, result: ErrorResult) {
                        Log.w(TAG, "Image decode failed for ${file.name} (media ${zi.media.id}): ${result.throwable.message}")
                    }
                })
                .build()
            loader.enqueue(request)
            transitionTo(view)
            return true
        }

        /**
         * One ExoPlayer and PlayerView serve every video in the zone; each call replaces the media
         * item.
         */
        private fun showVideo(zi: ZoneItem): Boolean {
            val file = zi.file?.takeIf { it.exists() } ?: return false
            val exo = ensurePlayer() ?: return false
            // Apply the per-item fit (anything but "fit" zooms to fill the frame;
            // "fit" letterboxes) and mute flag each time an item is shown.
            playerView?.resizeMode = if (zi.item.fit == "fit")
                AspectRatioFrameLayout.RESIZE_MODE_FIT
            else
                AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            exo.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
            exo.volume = if (zi.item.muted) 0f else 1f
            exo.prepare()
            exo.playWhenReady = true
            // For back-to-back videos the PlayerView is already current, so transitionTo returns
            // early and the new clip starts without a fade.
            playerView?.let { transitionTo(it) }
            return true
        }

        /**
         * Returns true even when offline, so the placeholder still runs the item's duration; only
         * a blank URL counts as a skip.
         */
        private fun showWeb(zi: ZoneItem): Boolean {
            val url = zi.media.url?.takeIf { it.isNotBlank() } ?: return false
            if (!isOnline) {
                transitionTo(makeOfflinePlaceholder())
                return true
            }
            // If no WebView can be created, the placeholder is shown instead of skipping the item.
            val wv = ensureWebView() ?: run {
                transitionTo(makeOfflinePlaceholder())
                return true
            }
            wv.loadUrl(url)
            transitionTo(wv)
            return true
        }

        /**
         * Created lazily once per zone; any failure is logged and returns null, which makes
         * showVideo skip the item.
         */
        private fun ensurePlayer(): ExoPlayer? {
            player?.let { return it }
            return try {
                val pv = LayoutInflater.from(context)
                    .inflate(R.layout.view_zone_player, frame, false) as PlayerView
                val exo = ExoPlayer.Builder(context).build()
                pv.player = exo
                playerView = pv
                player = exo
                exo
            } catch (e: Throwable) {
                Log.e(TAG, "Failed to create ExoPlayer: ${e.message}")
                null
            }
        }

        /**
         * Also created once per zone and cached by assigning webView inside apply; a failure
         * returns null.
         */
        private fun ensureWebView(): WebView? {
            webView?.let { return it }
            return try {
                WebView(context).apply {
                    // Focus is blocked on the view and its children so the page cannot take focus.
                    isFocusable = false
                    isFocusableInTouchMode = false
                    descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.mediaPlaybackRequiresUserGesture = false
                    settings.loadWithOverviewMode = true
                    settings.useWideViewPort = true
                    setBackgroundColor(Color.BLACK)
                    webViewClient = WebViewClient()
                    webView = this
                }
            } catch (e: Throwable) {
                Log.e(TAG, "WebView unavailable: ${e.message}")
                null
            }
        }

        /**
         * A new placeholder is built on each call and is removed from the frame once faded out.
         */
        private fun makeOfflinePlaceholder(): View = TextView(context).apply {
            text = context.getString(R.string.web_offline_placeholder)
            setTextColor(context.getColor(R.color.muted_light))
            typeface = ResourcesCompat.getFont(context, R.font.abide_body)
            textSize = 24f
            gravity = Gravity.CENTER
            setBackgroundColor(context.getColor(R.color.ink_2))
        }

        /** Fade-crossfade [newView] in within the zone frame, fading the previous out. */
        private fun transitionTo(newView: View) {
            // Showing the view that is already current is a no-op.
            val old = currentView
            if (old === newView) return
            currentView = newView
            // A reused PlayerView or WebView is still a child of the frame, only hidden, so only
            // new views are added.
            if (newView.parent == null) {
                frame.addView(newView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
            newView.visibility = View.VISIBLE
            // The new view starts transparent above the old one, so the old view stays visible
            // underneath while the new one fades in.
            newView.alpha = 0f
            newView.bringToFront()
            newView.animate().alpha(1f).setDuration(FADE_MS).start()
            if (old != null) {
                // Once the old view is fully faded out, afterHidden either hides it or removes it.
                old.animate().alpha(0f).setDuration(FADE_MS).withEndAction {
                    afterHidden(old)
                }.start()
            }
        }

        /**
         * The player and WebView views are kept but set to GONE for reuse, and the player is
         * paused; every other view is removed from the frame.
         */
        private fun afterHidden(view: View) {
            when (view) {
                playerView -> { player?.pause(); view.visibility = View.GONE }
                webView -> view.visibility = View.GONE
                else -> frame.removeView(view)
            }
        }

        /**
         * Suspends until the player ends or reports an error; each path removes its own listener
         * before resuming.
         */
        private suspend fun awaitPlaybackEnd(p: ExoPlayer) {
            suspendCancellableCoroutine<Unit> { cont ->
                val listener = object : Player.Listener {
                    override fun onPlaybackStateChanged(state: Int) {
                        if (state == Player.STATE_ENDED) {
                            p.removeListener(this)
                            if (cont.isActive) cont.resume(Unit)
                        }
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        // Resume on error too, so the zone moves on to the next item.
                        Log.w(TAG, "Video playback error: ${error.errorCodeName}")
                        p.removeListener(this)
                        if (cont.isActive) cont.resume(Unit)
                    }
                }
                p.addListener(listener)
                // The cancellation handler may run off the main thread, so the listener is removed
                // through the main looper.
                cont.invokeOnCancellation {
                    mainHandler.post { p.removeListener(listener) }
                }
            }
        }
    }

    private companion object {
        const val TAG = "AbideTvPlayer"
        const val FADE_MS = 400L
        /**
         * Also used as the pause before a lone looping video is shown again after an error.
         */
        const val RETRY_DELAY_MS = 5_000L
    }
}
