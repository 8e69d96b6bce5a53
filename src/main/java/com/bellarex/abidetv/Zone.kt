/*
 * Serializable data class holding a key, with x and y defaulting to 0 and w and h defaulting to
 * 100.
 */
package com.bellarex.abidetv

import kotlinx.serialization.Serializable

@Serializable
data class Zone(
    val key: String,
    val x: Double = 0.0,
    val y: Double = 0.0,
    val w: Double = 100.0,
    val h: Double = 100.0
)
