/*
 * Forwards connectivity to the player engine, requesting sync on reconnect when claimed.
 */
package com.bellarex.abidetv

import kotlinx.coroutines.flow.FlowCollector

internal fun MainActivity.onlineStatusCollector(): FlowCollector<Boolean> {
    // Starting false makes an initial online emission trigger sync.
    var wasOnline = false
    return FlowCollector { online ->
        playerEngine.setConnected(online)
        if (online && !wasOnline && claimed.value) syncManager.requestSync()
        wasOnline = online
    }
}
