/*
 * Holds the decoded heartbeat reply; absent fields default to version 0 and no command.
 */
package com.bellarex.abidetv

import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatResponse(
    val content_version: Long = 0,
    val command: CommandInfo? = null,
)
