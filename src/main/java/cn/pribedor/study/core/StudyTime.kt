/*
 * Turns recorded session events into time spans and summarizes them as merged spans, per-day
 * totals in a given zone, per-module totals, a streak of consecutive study days and per-module
 * minutes for the last seven days. Times are epoch milliseconds. daily runs the spans through
 * union first, so overlapping spans are counted only once there.
 */
package cn.pribedor.study.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object StudyTime {
    fun union(intervals: List<TimeInterval>): List<TimeInterval> {
        val result = mutableListOf<TimeInterval>()
        // Empty or reversed spans are dropped, and sorting by start lets a single pass merge them;
        // touching spans also join, e.g. [0,5], [3,8] and [8,9] become [0,9].
        for (item in intervals.filter { it.end > it.start }.sortedWith(compareBy<TimeInterval> { it.start }.thenBy { it.end })) {
            val previous = result.lastOrNull()
            if (previous != null && item.start <= previous.end) {
                result[result.lastIndex] = previous.copy(end = maxOf(previous.end, item.end))
            } else {
                result.add(item)
            }
        }
        return result
    }

    fun daily(intervals: List<TimeInterval>, zone: ZoneId = ZoneId.systemDefault()): Map<LocalDate, Long> {
        val out = linkedMapOf<LocalDate, Long>()
        for (interval in union(intervals)) {
            var left = interval.start
            while (left < interval.end) {
                val date = Instant.ofEpochMilli(left).atZone(zone).toLocalDate()
                // Cutting at the next local midnight splits a span that crosses days, e.g. 23:00
                // to 01:00 gives one hour to each date.
                val next = minOf(interval.end, date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli())
                out[date] = out.getOrDefault(date, 0L) + next - left
                left = next
            }
        }
        return out.toSortedMap()
    }

    fun intervals(events: List<StudyEvent>): List<TimeInterval> =
        events.filter { it.kind == "session" }.map {
            val json = it.json()
            TimeInterval(json.getLong("start"), json.getLong("end"), json.getString("module"))
        }

    fun byModule(intervals: List<TimeInterval>): Map<String, Long> {
        val points = intervals.flatMap { listOf(it.start, it.end) }.distinct().sorted()
        val out = linkedMapOf<String, Long>()
        // Each elementary segment is credited to a single covering module, non-focus modules first.
        for ((start, end) in points.zipWithNext()) {
            // A segment that no interval covers is a gap and is skipped, so overlapping time is
            // counted once rather than once per module.
            val module = intervals.filter { it.start <= start && it.end >= end }
                .sortedWith(compareBy<TimeInterval> { it.module == "focus" }.thenBy { it.module })
                .firstOrNull()
                ?.module ?: continue
            out[module] = out.getOrDefault(module, 0L) + end - start
        }
        return out
    }

    fun streak(daily: Map<LocalDate, Long>, today: LocalDate = LocalDate.now()): Int {
        // A day with no study yet does not break the streak; counting starts from yesterday
        // instead.
        var date = if (daily.getOrDefault(today, 0L) > 0) today else today.minusDays(1)
        var count = 0
        while (daily.getOrDefault(date, 0L) > 0) {
            count++
            date = date.minusDays(1)
        }
        return count
    }

    fun recentMinutes(
        intervals: List<TimeInterval>,
        today: LocalDate = LocalDate.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): Map<String, Double> {
        // The window covers seven whole days, the six before today plus today, and ends at
        // tomorrow's midnight.
        val from = today.minusDays(6).atStartOfDay(zone).toInstant().toEpochMilli()
        val to = today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        val recent = intervals.mapNotNull { interval ->
            val start = maxOf(interval.start, from)
            val end = minOf(interval.end, to)
            // Intervals are clipped to the window, and those lying fully outside it drop out.
            if (end > start) interval.copy(start = start, end = end) else null
        }
        // Converts milliseconds to minutes, e.g. 90000 ms gives 1.5.
        return byModule(recent).mapValues { it.value.toDouble() / 60_000.0 }
    }
}
