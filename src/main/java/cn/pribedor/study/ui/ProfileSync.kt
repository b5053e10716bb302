/*
 * Runs the repository sync and clears the busy flag even when sync throws.
 */
package cn.pribedor.study.ui

import androidx.compose.runtime.MutableState

internal suspend fun syncProfile(actions: UiActions, syncBusy: MutableState<Boolean>) {
    try {
        actions.repo.sync()
    } finally {
        syncBusy.value = false
    }
}
