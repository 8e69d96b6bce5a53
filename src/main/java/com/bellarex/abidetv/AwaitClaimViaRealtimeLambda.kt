package com.bellarex.abidetv

// Passes the claimed flag straight through.
internal val awaitClaimViaRealtimeReady: suspend (Boolean) -> Boolean = { it }
