/*
 * Stores a screen id, content version, last command id and last sync time in one private
 * SharedPreferences file, one getter and setter per key. Unset values read back as null ids, -1
 * for the version and 0 for the sync time. Each write uses the KTX edit helper, which applies
 * changes asynchronously by default.
 */
package com.bellarex.abidetv

import android.content.Context
import androidx.core.content.edit

class Prefs(context: Context) {
    private val sp = context.applicationContext.getSharedPreferences("abide_tv", Context.MODE_PRIVATE)
    fun getScreenId(): String? = sp.getString(KEY_SCREEN_ID, null)
    /**
     * Passing null removes the key, so getScreenId returns null again afterwards.
     */
    fun setScreenId(id: String?) { sp.edit { putString(KEY_SCREEN_ID, id) } }
    fun getContentVersion(): Long = sp.getLong(KEY_CONTENT_VERSION, -1L)
    fun setContentVersion(v: Long) { sp.edit { putLong(KEY_CONTENT_VERSION, v) } }
    fun getLastCommandId(): String? = sp.getString(KEY_LAST_COMMAND_ID, null)
    fun setLastCommandId(id: String?) { sp.edit { putString(KEY_LAST_COMMAND_ID, id) } }
    fun getLastSyncAt(): Long = sp.getLong(KEY_LAST_SYNC_AT, 0L)
    fun setLastSyncAt(t: Long) { sp.edit { putLong(KEY_LAST_SYNC_AT, t) } }
    fun clear() { sp.edit { clear() } }

    private companion object {
        const val KEY_SCREEN_ID = "screen_id"
        const val KEY_CONTENT_VERSION = "content_version"
        const val KEY_LAST_COMMAND_ID = "last_command_id"
        const val KEY_LAST_SYNC_AT = "last_sync_at"
    }
}
