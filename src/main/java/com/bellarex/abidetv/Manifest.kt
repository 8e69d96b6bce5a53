/*
 * Groups one screen's info with an optional command and its layouts, playlists, media and
 * schedules.
 */
package com.bellarex.abidetv

import kotlinx.serialization.Serializable

/**
 * When decoding, only screen is required; missing fields become null or empty lists.
 */
@Serializable
data class Manifest(
    val screen: ScreenInfo, val command: CommandInfo? = null,
    val layouts: List<LayoutInfo> = emptyList(), val playlists: List<PlaylistInfo> = emptyList(),
    val media: List<MediaInfo> = emptyList(), val schedules: List<ScheduleInfo> = emptyList()
)
