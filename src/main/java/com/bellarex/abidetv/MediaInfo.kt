/*
 * Describes one media item as a serializable record whose optional fields fall back to defaults.
 */
package com.bellarex.abidetv

import kotlinx.serialization.Serializable

/**
 * When decoding, kotlinx.serialization fills any absent defaulted field from its default, so
 * missing duration_seconds becomes 10.
 */
@Serializable
data class MediaInfo(
    val id: String,
    val kind: String,
    val name: String = "",
    val storage_path: String? = null,
    val url: String? = null,
    val duration_seconds: Int = 10,
    val metadata: MediaMetadata? = null
)
