/*
 * Builds a Goal from the form's text states, stores its JSON as a goal/personal record, asks the
 * graph to sync soon, then calls done.
 */
package cn.pribedor.study.ui

import androidx.compose.runtime.MutableState
import cn.pribedor.study.core.Goal

internal suspend fun saveGoal(
    actions: UiActions,
    done: () -> Unit,
    score: MutableState<String>,
    date: MutableState<String>,
    minutes: MutableState<String>,
    newWords: MutableState<String>,
    weak: MutableState<String>,
    idle: MutableState<String>,
    priority: MutableState<String>,
) {
    // A non-numeric field makes toInt throw, so nothing is recorded and done is skipped; weak
    // splits on commas and drops blanks, so "a,,b" gives {a, b}.
    val target = Goal(
        score.value.toInt(),
        date.value,
        minutes.value.toInt(),
        newWords.value.toInt(),
        weak.value.split(',').filter { it.isNotBlank() }.toSet(),
        idle.value.toInt(),
        priority.value
    )
    actions.repo.record("goal", "personal", target.json())
    actions.graph.syncSoon()
    done()
}
