package com.bellarex.abidetv

import kotlinx.coroutines.CoroutineScope

// Launched from onScreenDeleted: wipes all locally synced state.
private val MainActivity.screenDeletedWipe: suspend CoroutineScope.() -> Unit
    get() = {
        syncManager.wipeAll()
    }
