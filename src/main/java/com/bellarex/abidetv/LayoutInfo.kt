/*
 * Serializable layout record; name and zones default to empty when absent.
 */
package com.bellarex.abidetv

import kotlinx.serialization.Serializable

@Serializable
data class LayoutInfo(val id: String, val name: String = "", val zones: List<Zone> = emptyList())
