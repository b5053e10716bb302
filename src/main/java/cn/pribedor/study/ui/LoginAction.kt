/*
 * Logs in with the form values and reports through states; the password is cleared only after a
 * successful login.
 */
package cn.pribedor.study.ui

import androidx.compose.runtime.MutableState
import cn.pribedor.study.StudyGraph

internal suspend fun loginAndReport(
    graph: StudyGraph,
    address: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    failure: MutableState<String>,
    working: MutableState<Boolean>
) {
    try {
        graph.login(address.value, username.value, password.value)
        password.value = ""
    } catch (cause: Exception) {
        // Any exception's message, or a fixed fallback when it is null, becomes the failure text.
        failure.value = cause.message ?: "登录未完成，请检查网络"
    } finally {
        // Runs after success or failure, so the busy flag always drops.
        working.value = false
    }
}
