package com.bellarex.abidetv

import kotlinx.serialization.Serializable

/**
 * A remote command queued for this screen; id makes each one run once.
 */
@Serializable
data class CommandInfo(val id: String, val type: String)
