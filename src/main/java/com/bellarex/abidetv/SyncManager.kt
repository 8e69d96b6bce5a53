/*
 * Keeps a local copy of a screen manifest and its media files in app storage, refreshed from a
 * Supabase RPC and an authenticated storage bucket. A sync, serialized by a mutex, fetches and
 * decodes the manifest and writes it to disk via a temp file. It then downloads missing or
 * size-mismatched media into .part files and deletes files the manifest no longer references. Only
 * after that does it publish the manifest and record the version and time in prefs. loadCached
 * restores the last saved manifest without network, and local file names come from the media id
 * plus a derived extension, so downloading and pruning agree on names.
 */
package com.bellarex.abidetv

import android.content.Context
import android.util.Log
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.storage.downloadAuthenticatedTo
import io.github.jan.supabase.storage.storage
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Pulls the manifest (via RPC) + media files (via authenticated storage download) and caches them.
 */
class SyncManager(
    context: Context,
    private val client: SupabaseClient,
    private val json: Json,
    private val scope: CoroutineScope,
    private val prefs: Prefs,
) {
    private companion object {
        const val BUCKET = "tv-media"
        const val TAG = "AbideTvSync"
    }

    private val appContext = context.applicationContext
    private val manifestFile = File(appContext.filesDir, "manifest.json")
    private val mediaDir = File(appContext.filesDir, "media")
    /**
     * Makes overlapping sync calls run one after another instead of writing the same files at
     * once.
     */
    private val syncMutex = Mutex()

    private val _manifest = MutableStateFlow<Manifest?>(null)
    val manifest: StateFlow<Manifest?> = _manifest

    private val _syncing = MutableStateFlow(false)
    val syncing: StateFlow<Boolean> = _syncing

    /**
     * Yields null when the file is missing or fails to decode; in that case the flow keeps its
     * current value.
     */
    fun loadCached(): Manifest? {
        val cached = runCatching {
            if (!manifestFile.exists()) null
            else json.decodeFromString<Manifest>(manifestFile.readText())
        }.getOrNull()
        if (cached != null) _manifest.value = cached
        return cached
    }

    /** Fire and forget. Safe to call repeatedly. */
    fun requestSync() {
        // Each call launches another full sync on the shared scope; the mutex queues them, so
        // repeated calls cause sequential re-syncs rather than parallel ones.
        scope.launch(Dispatchers.IO) { sync() }
    }

    suspend fun sync(): Manifest? = withContext(Dispatchers.IO) {
        syncMutex.withLock {
            _syncing.value = true
            try {
                // Any exception from the network, decoding or disk is logged and turns into a null
                // result; the published manifest and prefs keep their old values, though some
                // media may already be downloaded.
                runCatching {
                    val resp = client.postgrest.rpc("tv_get_manifest")
                    val manifest = json.decodeFromString<Manifest>(resp.data)

                    // Decoding happens first, so a response that cannot be parsed never replaces
                    // the cached manifest file.
                    persistManifest(resp.data)
                    downloadMedia(manifest)
                    pruneUnreferenced(manifest)

                    // Prefs and the flow change only after download and prune, so observers get
                    // the new manifest once its files were attempted; single failed downloads are
                    // only logged.
                    prefs.setContentVersion(manifest.screen.content_version)
                    prefs.setLastSyncAt(System.currentTimeMillis())
                    _manifest.value = manifest
                    Log.i(TAG, "Sync complete: content_version=${manifest.screen.content_version}")
                    manifest
                }.onFailure { Log.w(TAG, "Sync failed: ${it.message}") }
                    .getOrNull()
            } finally {
                // Runs on failure and cancellation too, so the flag never stays stuck at true.
                _syncing.value = false
            }
        }
    }

    /** Force-pull manifest + media and wipe everything cached first. */
    suspend fun clearCacheAndResync(): Manifest? {
        // This deletion takes no lock, so it can overlap a sync that is already running.
        withContext(Dispatchers.IO) {
            runCatching { mediaDir.deleteRecursively() }
            runCatching { manifestFile.delete() }
        }
        return sync()
    }

    fun wipeAll() {
        runCatching { mediaDir.deleteRecursively() }
        runCatching { manifestFile.delete() }
        _manifest.value = null
    }

    fun localFileFor(media: MediaInfo): File =
        File(mediaDir, "${media.id}.${extensionFor(media)}")

    fun getLastSyncAtMillis(): Long = prefs.getLastSyncAt()

    private fun persistManifest(rawJson: String) {
        val tmp = File(appContext.filesDir, "manifest.json.tmp")
        tmp.writeText(rawJson)
        // If the rename fails while the old file exists, the old file is deleted and the rename
        // retried.
        if (!tmp.renameTo(manifestFile)) {
            manifestFile.delete()
            tmp.renameTo(manifestFile)
        }
    }

    private suspend fun downloadMedia(manifest: Manifest) {
        if (!mediaDir.exists()) mediaDir.mkdirs()
        val bucket = client.storage.from(BUCKET)

        for (media in manifest.media) {
            if (media.kind == "web") continue
            val path = media.storage_path ?: continue
            val target = localFileFor(media)
            val expectedSize = media.metadata?.size_bytes

            // A file is reused when no positive expected size is known or its length matches; e.g.
            // expected 1000 with 900 bytes on disk triggers a fresh download.
            if (target.exists() && (expectedSize == null || expectedSize <= 0L || target.length() == expectedSize)) {
                continue
            }

            val tmp = File(mediaDir, "${target.name}.part")
            runCatching {
                // Authenticated download into a .part file, then moved into place
                bucket.downloadAuthenticatedTo(path, tmp)
                if (target.exists()) target.delete()
                if (!tmp.renameTo(target)) {
                    tmp.copyTo(target, overwrite = true)
                    tmp.delete()
                }
                Log.i(TAG, "Downloaded ${media.kind} ${media.id} (${target.length()} bytes)")
            }.onFailure {
                Log.w(TAG, "Download failed for ${media.id} ($path): ${it.message}")
                runCatching { tmp.delete() }
            }
        }
    }

    private fun pruneUnreferenced(manifest: Manifest) {
        // Names come from localFileFor, the same function downloadMedia uses, so kept names match
        // downloaded files exactly.
        val keep = manifest.media
            .filter { it.kind != "web" }
            .map { localFileFor(it).name }
            .toHashSet()
        // .part files are skipped here and removed in the next pass; downloads have already
        // finished because pruning runs after downloadMedia inside the lock.
        mediaDir.listFiles()?.forEach { f ->
            if (f.name !in keep && !f.name.endsWith(".part")) {
                runCatching { f.delete() }
                Log.i(TAG, "Pruned ${f.name}")
            }
        }
        // Clean stray .part files
        mediaDir.listFiles()?.forEach { f ->
            if (f.name.endsWith(".part")) runCatching { f.delete() }
        }
    }

    private fun extensionFor(media: MediaInfo): String {
        // E.g. "videos/clip.MP4" gives "mp4"; a last path segment without a dot, or an extension
        // longer than five characters, falls through to the MIME lookup.
        media.storage_path
            ?.substringAfterLast('/')
            ?.substringAfterLast('.', "")
            ?.takeIf { it.isNotBlank() && it.length <= 5 }
            ?.let { return it.lowercase() }

        // With no usable path extension, the MIME type decides; an unknown MIME falls back to
        // "mp4" for video and "img" for anything else.
        return when (media.metadata?.mime?.lowercase()) {
            "video/mp4" -> "mp4"
            "video/quicktime" -> "mov"
            "video/webm" -> "webm"
            "video/x-matroska" -> "mkv"
            "video/3gpp" -> "3gp"
            "image/png" -> "png"
            "image/webp" -> "webp"
            "image/jpeg", "image/jpg" -> "jpg"
            "image/gif" -> "gif"
            "image/bmp" -> "bmp"
            else -> when (media.kind) {
                "video" -> "mp4"
                else -> "img"
            }
        }
    }
}
