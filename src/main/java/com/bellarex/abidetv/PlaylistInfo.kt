/*
 * Serializable playlist record; only id is required, and any field missing from the input takes
 * its default.
 */
package com.bellarex.abidetv

import kotlinx.serialization.Serializable

@Serializable
data class PlaylistInfo(
    val id: String,
    val name: String = "",
    val layout_id: String? = null,
    val items: List<PlaylistItem> = emptyList()
)
