/*
 * Builds one day's study plan from the goal and recent results: a vocabulary task first, then the
 * top-scoring practice modules sharing the minutes left. It also rebuilds the current plan from
 * logged events and measures weighted completion.
 */
package cn.pribedor.study.core

import java.time.LocalDate
import java.time.temporal.ChronoUnit

object Planner {
    fun generate(goal: Goal, dueWords: Int, errors: Map<String, Int>, accuracy: Map<String, Double>, today: LocalDate = LocalDate.now(), recentMinutes: Map<String, Double> = emptyMap()): List<PlanTask> {
        val date = today.toString()
        // An unparsable exam date falls back to 90 days, and past dates clamp to 1.
        val days = runCatching { ChronoUnit.DAYS.between(today, LocalDate.parse(goal.examDate)) }.getOrDefault(90L).coerceAtLeast(1)
        val daily = goal.dailyMinutes
        val tasks = mutableListOf<PlanTask>()
        // Example: 60 daily minutes gives 18 vocabulary minutes, 2 slots and (60 - 18) / 2 = 21
        // minutes per module.
        val vocabularyMinutes = (daily * 0.3).toInt().coerceAtLeast(3)
        if (dueWords > 0) addTask(tasks, date, "vocabulary", "到期单词优先复习", dueWords.coerceAtMost(vocabularyMinutes * 3), vocabularyMinutes)
        else addTask(tasks, date, "vocabulary", "学习新词", goal.newWords.coerceAtMost(vocabularyMinutes * 2), vocabularyMinutes)
        val modules = listOf("listening", "reading", "writing", "translation", "exam")
        // Higher is more urgent. Low accuracy (unknown counts as 0.5), errors capped at 10,
        // weakness and an exam within 21 days add to it. Recent minutes relative to daily time
        // subtract up to 4, and a day-of-year rotation adds 3.
        val score = { module: String -> (1.0 - (accuracy[module] ?: 0.5)) * 10 + errors.getOrDefault(module, 0).coerceAtMost(10) + (if (goal.weak.contains(module)) 4 else 0) + (if (module == "exam" && days < 21) 6 else 0) - ((recentMinutes[module] ?: 0.0) / daily.coerceAtLeast(1)).coerceIn(0.0, 4.0) + (if ((today.dayOfYear + modules.indexOf(module)) % 5 == 0) 3 else 0) }
        var slots = 2; if (daily >= 90) slots = 3 else if (daily < 35) slots = 1
        val perModule = maxOf(1, (daily - vocabularyMinutes) / slots)
        modules.sortedByDescending(score).take(slots).forEach { module ->
            val title = if ((errors[module] ?: 0) > 0) "薄弱题型与错题强化" else Module.valueOf(module).title + "训练"
            tasks += PlanTask("$date:$module", date, module, title, 1, perModule, automatic = true)
        }
        return tasks
    }
    private fun addTask(items: MutableList<PlanTask>, date: String, module: String, title: String, amount: Int, weight: Int) {
        if (amount > 0) items += PlanTask("$date:$module", date, module, title, amount, weight.coerceAtLeast(1), automatic = true)
    }
    /**
     * Weighted share of done tasks; an empty list gives 0.0.
     */
    fun completion(tasks: List<PlanTask>): Double = tasks.sumOf { if (it.status == "done") it.weight else 0 }.toDouble() / tasks.sumOf { it.weight }.coerceAtLeast(1)
    /**
     * For each plan id, the latest non-automatic event wins over generated ones, else the latest
     * event.
     */
    fun current(events: List<StudyEvent>): List<PlanTask> = events.ordered().filter { it.kind == "plan" }.groupBy { it.entityId }.map { (id, log) -> PlanTask.from(id, (log.lastOrNull { !it.json().optBoolean("automatic") } ?: log.last()).json()) }
}
