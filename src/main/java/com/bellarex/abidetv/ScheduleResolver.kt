/*
 * Picks the playlist a screen should play at a given instant from a manifest's schedules.
 * resolveActivePlaylistId converts the instant to the screen's time zone, falling back to the
 * system default when that zone fails to parse. It then keeps schedules aimed at the screen
 * directly or through its group whose day and time window contain that moment. The best match is
 * the maximum by priority, screen targeting, creation time and id. With no match it returns the
 * screen's default playlist id.
 */
package com.bellarex.abidetv

import java.time.Instant
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId

object ScheduleResolver {

    /**
     * Higher priority wins; on ties a screen-specific schedule beats a group one, then the later
     * created_at, then the greater id.
     */
    private val scheduleComparator = compareBy<ScheduleInfo>(
        { it.priority },
        { if (it.screen_id != null) 1 else 0 },
        { scheduleCreatedAtEpochMillis(it) },
        { it.id }
    )

    fun resolveActivePlaylistId(manifest: Manifest, now: Instant): String? {
        val tz = runCatching { ZoneId.of(manifest.screen.timezone) }.getOrElse { ZoneId.systemDefault() }
        val zoned = now.atZone(tz)
        val dayOfWeek = zoned.dayOfWeek.value % 7 // 0=Sunday, ..., 6=Saturday.
        val localTime = zoned.toLocalTime()

        return manifest.schedules
            .asSequence()
            .filter { isCandidate(it, manifest.screen) }
            .filter { isActiveAt(it, dayOfWeek, localTime) }
            .maxWithOrNull(scheduleComparator)
            ?.playlist_id
            ?: manifest.screen.default_playlist_id
    }

    private fun isCandidate(schedule: ScheduleInfo, screen: ScreenInfo): Boolean {
        if (schedule.screen_id != null) {
            return schedule.screen_id == screen.id
        }
        return schedule.group_id != null && screen.group_id != null && schedule.group_id == screen.group_id
    }

    internal fun isActiveAt(schedule: ScheduleInfo, dayOfWeek: Int, time: LocalTime): Boolean {
        if (!schedule.days.contains(dayOfWeek)) {
            return false
        }

        val start = parseTime(schedule.start_time) ?: return false
        val end = parseTime(schedule.end_time) ?: return false

        return when {
            end > start -> time >= start && time < end
            // A window like 22:00–06:00 crosses midnight: 23:00 and 05:00 match, 12:00 does not;
            // equal start and end never match.
            end < start -> time >= start || time < end
            else -> false
        }
    }

    internal fun parseTime(value: String): LocalTime? {
        return runCatching { LocalTime.parse(value.trim()) }.getOrNull()
    }

    private fun scheduleCreatedAtEpochMillis(schedule: ScheduleInfo): Long {
        // Missing or unparseable timestamps sort as the oldest.
        val createdAt = schedule.created_at ?: return Long.MIN_VALUE
        return runCatching { OffsetDateTime.parse(createdAt).toInstant().toEpochMilli() }
            .recoverCatching { Instant.parse(createdAt).toEpochMilli() }
            .getOrDefault(Long.MIN_VALUE)
    }
}
