package com.bellarex.abidetv

import kotlinx.coroutines.CoroutineScope

// Launched from rePair: wipes all locally synced state.
internal val MainActivity.rePairWipe: suspend CoroutineScope.() -> Unit
    get() = {
        syncManager.wipeAll()
    }
