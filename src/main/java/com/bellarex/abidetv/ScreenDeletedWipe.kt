package com.bellarex.abidetv

import kotlinx.coroutines.CoroutineScope

// Launched from onScreenDeleted: wipes all locally synced state.
internal val MainActivity.screenDeletedWipe: suspend CoroutineScope.() -> Unit
    get() = {
        syncManager.wipeAll()
    }
