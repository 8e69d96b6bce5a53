/*
 * Serializable screen description; fields absent from the input take the listed defaults, and
 * group_id and default_playlist_id may be null.
 */
package com.bellarex.abidetv

import kotlinx.serialization.Serializable

@Serializable
data class ScreenInfo(
    val id: String,
    val name: String = "New screen",
    val orientation: String = "landscape",
    val rotation: Int = 0,
    val timezone: String = "Australia/Sydney",
    val content_version: Long = 1,
    val default_playlist_id: String? = null,
    val group_id: String? = null
)
