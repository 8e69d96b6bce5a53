/*
 * Serializable optional media details; each field defaults to null when its key is absent.
 */
package com.bellarex.abidetv

import kotlinx.serialization.Serializable

@Serializable
data class MediaMetadata(
    val width: Int? = null,
    val height: Int? = null,
    val size_bytes: Long? = null,
    val mime: String? = null
)
