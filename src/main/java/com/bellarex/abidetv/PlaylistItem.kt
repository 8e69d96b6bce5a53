/*
 * Serializable playlist entry; id and media_id are required, and omitted fields take their
 * defaults, such as zone_key "main" and duration_seconds 10.
 */
package com.bellarex.abidetv

import kotlinx.serialization.Serializable

@Serializable
data class PlaylistItem(
    val id: String,
    val media_id: String,
    val zone_key: String = "main",
    val position: Int = 0,
    val duration_seconds: Int = 10,
    val muted: Boolean = true,
    val fit: String = "fill"
)
