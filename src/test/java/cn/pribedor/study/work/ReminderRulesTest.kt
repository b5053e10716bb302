/*
 * Checks ReminderWorker's static rules at fixed times: quiet hours that span midnight, and when a
 * "smart" reminder is due.
 */
package cn.pribedor.study.work

import java.time.LocalDateTime
import java.time.LocalTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class ReminderRulesTest {
    @Test fun quietHoursRunAcrossMidnight() {
        val rules = JSONObject().put("quiet_start", "22:30").put("quiet_end", "07:00")
        assertEquals(listOf(true, true, false), listOf(23, 6, 7).map { ReminderWorker.quiet(rules, LocalTime.of(it, 0)) })
    }

    @Test fun ruleWaitsForItsTimeAndFrequency() {
        val rules = JSONObject().put("smart_time", "18:00").put("smart_frequency_hours", 4)
        val at = { hour: Int -> LocalDateTime.of(2025, 3, 1, 0, 0).plusHours(hour.toLong()) }
        // A turn at 18:00 fires only if at least 4 hours have passed since the last one: at 21
        // with the last at 18 gives null, and at 22 it fires.
        assertEquals(listOf(null, at(18), null, at(22), at(42)), listOf(17 to null, 19 to null, 21 to 18, 22 to 18, 42 to 22).map { (now, last) -> ReminderWorker.turn(rules, "smart", at(now), last?.let(at)) })
    }
}
