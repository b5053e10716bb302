/*
 * Records foreground, module, focus and audio changes against monotonic timestamps. On each tick
 * it turns the span since the previous tick into a labelled wall-clock interval, cut off at the
 * idle limit.
 */
package cn.pribedor.study.core

/**
 * Converts monotonic ticks into bounded time intervals.
 */
class ActivityClock {
    private var lastActivity = 0L
    private var lastTick: Long? = null
    private var foreground = true
    private var idleLimit = 300_000L
    var module: String? = null
        private set
    private var audio = false
    var focus: Boolean = false
        private set

    fun activity(elapsed: Long) {
        // After a gap longer than the idle limit, timing restarts here so the idle stretch is not
        // counted.
        if (elapsed - lastActivity > idleLimit) lastTick = elapsed
        lastActivity = elapsed
    }

    fun active(elapsed: Long, idleMs: Long): Boolean =
        audio || foreground && (module != null || focus) && elapsed - lastActivity <= idleMs

    fun foreground(value: Boolean, elapsed: Long) {
        foreground = value
        lastTick = elapsed
        if (value) activity(elapsed)
    }

    fun module(value: String?, elapsed: Long) {
        module = value
        lastTick = elapsed
        activity(elapsed)
    }

    fun audio(value: Boolean, elapsed: Long) {
        audio = value
        lastTick = elapsed
        if (value) activity(elapsed)
    }

    fun focus(value: Boolean, elapsed: Long) {
        focus = value
        lastTick = elapsed
        activity(elapsed)
    }

    fun tick(elapsed: Long, wall: Long, idleMs: Long): TimeInterval? {
        idleLimit = idleMs
        val previous = lastTick
        lastTick = elapsed
        // Backward steps or gaps over 30 seconds produce no interval.
        if (previous == null || elapsed <= previous || elapsed - previous > 30_000L) return null
        if (!audio && (!foreground || module == null && !focus)) return null
        // Example: previous 10_000, elapsed 20_000, lastActivity 12_000, idleMs 5_000 give
        // activeEnd 17_000, duration 7_000 and an end 3_000 ms before wall.
        val activeEnd = if (audio) elapsed else minOf(elapsed, lastActivity + idleMs)
        val duration = activeEnd - previous
        if (duration <= 0) return null
        val endWall = wall - (elapsed - activeEnd)
        return TimeInterval(endWall - duration, endWall, if (audio) "listening" else module ?: "focus")
    }
}
