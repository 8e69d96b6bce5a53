/*
 * Checks ScheduleResolver.resolveActivePlaylistId against a fixed Monday noon UTC on screen s1 in
 * group g1, whose default playlist "default" is returned when no schedule applies. The cases pin
 * down the tie-breaks between schedules, which schedules count for this screen, day and time
 * windows including ones across midnight, and that the screen's timezone decides the local day and
 * time. In these tests, day 0 is Sunday, 1 is Monday and 6 is Saturday.
 */
package com.bellarex.abidetv

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

class ScheduleResolverTest {
    private val mondayNoonUtc = Instant.parse("2026-12-14T12:00:00Z")

    /**
     * Every case builds a manifest with only the screen and the given schedules; tz sets the
     * screen's timezone.
     */
    private fun resolve(vararg schedules: ScheduleInfo, at: Instant = mondayNoonUtc, tz: String = "UTC") =
        ScheduleResolver.resolveActivePlaylistId(
            Manifest(ScreenInfo("s1", timezone = tz, default_playlist_id = "default", group_id = "g1"), schedules = schedules.toList()),
            at,
        )

    /**
     * Each schedule plays "p-" plus its id, so the result names the winner.
     */
    private fun schedule(id: String, screen: String? = "s1", group: String? = null, priority: Int = 0, created: String? = null) =
        ScheduleInfo(id, "p-$id", screen_id = screen, group_id = group, priority = priority, created_at = created)

    @Test
    fun priorityThenScreenBeforeGroupThenNewerThenLargerId() {
        // Higher priority wins (5 over 1), then a screen schedule beats a group one, then the
        // newer created_at wins even against another offset, and on a full tie the larger id wins
        // ("b" over "a").
        assertEquals("p-b", resolve(schedule("a", priority = 1), schedule("b", priority = 5)))
        assertEquals("p-a", resolve(schedule("a"), schedule("b", screen = null, group = "g1")))
        assertEquals("p-a", resolve(schedule("a", created = "2026-12-01T00:00:00Z"), schedule("b", created = "2026-11-01T00:00:00+02:00")))
        assertEquals("p-b", resolve(schedule("a"), schedule("b")))
    }

    @Test
    fun otherScreensAndGroupsDoNotApply() {
        // Schedules for s2, for group g2, or for neither screen nor group all fall through to the
        // default.
        assertEquals("default", resolve(schedule("a", screen = "s2"), schedule("b", screen = null, group = "g2"), schedule("c", screen = null)))
    }

    @Test
    fun daysAndWindowsAcrossMidnight() {
        // Its end is before its start, so the window wraps past midnight: 23:00 and 05:59 match,
        // and noon does not.
        val night = ScheduleInfo("n", "p-n", screen_id = "s1", start_time = "22:00", end_time = "06:00")
        assertEquals("p-n", resolve(night, at = Instant.parse("2026-12-14T23:00:00Z")))
        assertEquals("p-n", resolve(night, at = Instant.parse("2026-12-14T05:59:00Z")))
        assertEquals("default", resolve(night))
        // A window that ends at its own start time does not cover noon.
        assertEquals("default", resolve(night.copy(end_time = "22:00")))
        assertEquals("default", resolve(ScheduleInfo("w", "p-w", screen_id = "s1", days = listOf(0, 6))))
        // The start time is inclusive: 12:00 to 12:01 matches at exactly 12:00 on a Monday, day 1.
        assertEquals("p-m", resolve(ScheduleInfo("m", "p-m", screen_id = "s1", days = listOf(1), start_time = "12:00", end_time = "12:01")))
        // A start time that does not parse makes the schedule not apply.
        assertEquals("default", resolve(ScheduleInfo("x", "p-x", screen_id = "s1", start_time = "noon")))
    }

    @Test
    fun theScreensTimezoneDecidesTheDayAndTime() {
        // 12:00 UTC on Monday is 21:00 in Tokyo and 07:00 in New York.
        val evening = ScheduleInfo("e", "p-e", screen_id = "s1", start_time = "20:00", end_time = "22:00", days = listOf(1))
        assertEquals("p-e", resolve(evening, tz = "Asia/Tokyo"))
        assertEquals("default", resolve(evening, tz = "America/New_York"))
        val sunday = ScheduleInfo("s", "p-s", screen_id = "s1", days = listOf(0))
        // Monday 02:00 UTC is 18:00 on Sunday in Los Angeles, eight hours behind, so the day 0
        // schedule applies.
        assertEquals("p-s", resolve(sunday, at = Instant.parse("2026-12-14T02:00:00Z"), tz = "America/Los_Angeles"))
    }
}
