package com.bellarex.abidetv

import kotlinx.coroutines.flow.FlowCollector

/**
 * Each access builds a new collector; null emissions are ignored.
 */
internal val MainActivity.manifestCollector: FlowCollector<Manifest?>
    get() = FlowCollector { next ->
        // Re-render only when a manifest is present and playback is active.
        if (next != null && playerActive) refreshPlayback()
    }
