/*
 * Shows the message in a snackbar, suspending until it is dismissed.
 */
package cn.pribedor.study.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showSnackbarMessage(snackbar: SnackbarHostState, message: String) {
    snackbar.showSnackbar(message)
}
