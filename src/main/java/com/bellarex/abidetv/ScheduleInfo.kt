/*
 * Serializable schedule entry whose snake_case fields name its serialized keys; omitted fields
 * default to all seven days, 00:00 to 23:59:59, priority 0.
 */
package com.bellarex.abidetv

import kotlinx.serialization.Serializable

@Serializable
data class ScheduleInfo(
    val id: String,
    val playlist_id: String,
    val screen_id: String? = null,
    val group_id: String? = null,
    val days: List<Int> = listOf(0, 1, 2, 3, 4, 5, 6),
    val start_time: String = "00:00",
    val end_time: String = "23:59:59",
    val priority: Int = 0,
    val created_at: String? = null
)
