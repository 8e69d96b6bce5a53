package com.bellarex.abidetv

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal fun MainActivity.onlineStatusCollector(wasOnline: Ref.BooleanRef): FlowCollector<Boolean> =
    FlowCollector { online ->
        playerEngine.setConnected(online)
        // Sync only on an offline-to-online transition, and only once claimed.
        if (online && !wasOnline.element && claimed.value) syncManager.requestSync()
        wasOnline.element = online
    }
