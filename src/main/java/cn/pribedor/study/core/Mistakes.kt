/*
 * Builds review items from answer events: each entity answered wrongly at least once gets its
 * error count, trailing correct streak and next due time, earliest due first, ties by most errors.
 */
package cn.pribedor.study.core

object Mistakes {
    fun derive(events: List<StudyEvent>): List<Mistake> {
        val answers = events.ordered().filter { it.kind == "answer" }
        val grouped = linkedMapOf<String, MutableList<StudyEvent>>()
        answers.forEach { grouped.getOrPut(it.entityId) { mutableListOf() }.add(it) }

        return grouped.mapNotNull { (entity, attempts) ->
            val mistakes = attempts.count { !it.json().getBoolean("correct") }
            if (mistakes == 0) {
                null
            } else {
                val streak = attempts.asReversed().takeWhile { it.json().getBoolean("correct") }.size
                val latest = attempts.last()
                // The streak picks the gap and is capped at five: streak 2 gives 3 days, streak 7
                // gives 30.
                val intervalDays = listOf(0, 1, 3, 7, 14, 30)[streak.coerceAtMost(5)]
                // A zero streak means review again in ten minutes.
                val dueAt = latest.occurredAt + if (intervalDays == 0) 10 * 60_000L else intervalDays * 86_400_000L
                Mistake(entity, mistakes, streak, dueAt, latest.occurredAt, latest.json().getString("module"))
            }
        }.sortedWith(compareBy<Mistake> { it.due }.thenByDescending { it.errors })
    }
}
