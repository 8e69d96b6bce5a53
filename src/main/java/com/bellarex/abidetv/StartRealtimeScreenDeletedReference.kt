/*
 * Wraps the activity's onScreenDeleted as a bound no-argument callback for callers.
 */
package com.bellarex.abidetv

internal val MainActivity.startRealtimeScreenDeleted: () -> Unit
    get() = this::onScreenDeleted
