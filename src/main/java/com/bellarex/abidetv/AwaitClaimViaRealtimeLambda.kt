package com.bellarex.abidetv

// Passes the claimed flag straight through.
private val awaitClaimViaRealtimeReady: suspend (Boolean) -> Boolean = { it }
