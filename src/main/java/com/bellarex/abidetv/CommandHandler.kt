package com.bellarex.abidetv

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs each remote command once. Commands arrive by heartbeat and by realtime, so the same id
 * may come twice; the id is recorded before the command runs.
 */
class CommandHandler(
    private val prefs: Prefs,
    private val syncManager: SyncManager,
    private val scope: CoroutineScope,
    private val rePair: () -> Unit,
) {
    @Synchronized
    fun handle(command: CommandInfo) {
        if (command.id == prefs.getLastCommandId()) return
        prefs.setLastCommandId(command.id)
        Log.i(TAG, "Command ${command.type} (${command.id})")
        when (command.type) {
            "sync" -> syncManager.requestSync()
            "clear_cache" -> scope.launch { syncManager.clearCacheAndResync() }
            "re_pair" -> rePair()
            else -> Log.w(TAG, "Unknown command type ${command.type}; recorded only")
        }
    }

    private companion object {
        const val TAG = "AbideTvCommand"
    }
}
