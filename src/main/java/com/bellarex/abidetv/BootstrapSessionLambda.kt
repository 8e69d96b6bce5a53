/*
 * Reports readiness only once session status settles as authenticated or not authenticated.
 */
package com.bellarex.abidetv

import io.github.jan.supabase.auth.status.SessionStatus

internal val bootstrapSessionReady: suspend (SessionStatus) -> Boolean = { status ->
    status is SessionStatus.Authenticated || status is SessionStatus.NotAuthenticated
}
