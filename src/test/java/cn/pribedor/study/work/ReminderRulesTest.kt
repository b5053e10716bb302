package cn.pribedor.study.work

import java.time.LocalDateTime
import java.time.LocalTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ReminderRulesTest {
    @Test fun quietHoursRunAcrossMidnight() {
        val rules = JSONObject().put("quiet_start", "22:30").put("quiet_end", "07:00")
        assertTrue(ReminderWorker.quiet(rules, LocalTime.of(23, 0)))
        assertTrue(ReminderWorker.quiet(rules, LocalTime.of(6, 59)))
        assertFalse(ReminderWorker.quiet(rules, LocalTime.of(7, 0)))
        assertFalse(ReminderWorker.quiet(rules, LocalTime.of(12, 0)))
    }

    @Test fun ruleWaitsForItsTimeAndFrequency() {
        val rules = JSONObject().put("smart_time", "18:00").put("smart_frequency_hours", 4)
        val day = LocalDateTime.of(2025, 3, 1, 0, 0)
        assertNull(ReminderWorker.turn(rules, "smart", day.withHour(17), null))
        assertEquals(day.withHour(18), ReminderWorker.turn(rules, "smart", day.withHour(19), null))
        assertNull(ReminderWorker.turn(rules, "smart", day.withHour(21), day.withHour(18)))
        assertEquals(day.withHour(22), ReminderWorker.turn(rules, "smart", day.withHour(22).withMinute(10), day.withHour(18)))
        assertEquals(day.plusDays(1).withHour(18), ReminderWorker.turn(rules, "smart", day.plusDays(1).withHour(18), day.withHour(22)))
    }
}
