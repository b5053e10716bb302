package cn.pribedor.study.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.pribedor.study.data.OnlineLibrary
import org.json.JSONObject

@Composable
private fun ColumnScope.LibraryItemContent(
    p: JSONObject,
    library: OnlineLibrary,
    id: String,
    navigate: (String) -> Unit,
    actions: UiActions,
) {
    // getString, getInt, getBoolean and getLong throw JSONException when a key is missing, so each
    // item must carry every field read here.
    Text(p.getString("title"), style = MaterialTheme.typography.titleMedium)
    Hint(
        "${p.getInt("pages")} 页 · ${if (p.getBoolean("has_audio")) "含听力音频" else "未提供听力音频"} · ${p.getInt("practice_count")} 道可练题目"
    )
    if (p.getInt("pending_count") > 0) {
        Hint("部分题目整理中，可先查看完整原卷与解析。")
    }
    Row(verticalAlignment = Alignment.Top) {
        Button(onClick = { openMaterial(navigate, id) }) { Text("阅读原卷") }
        Spacer(Modifier.width(8.dp))
        // While any item is saving, both buttons are disabled, so no save or removal can be
        // started from here.
        if (id in library.savedIds) {
            TextButton(
                onClick = { removeSavedLibrary(actions, library, id) },
                enabled = library.saving.isEmpty(),
            ) { Text("移除离线") }
        } else {
            TextButton(
                onClick = { saveLibrary(actions, library, id) },
                enabled = library.saving.isEmpty(),
            ) {
                // Integer division truncates, so 1,572,864 bytes shows as 1 MB and anything under
                // 1,048,576 bytes shows as 0 MB.
                Text("离线保存 · ${p.getLong("bytes") / 1024 / 1024} MB")
            }
        }
    }
    // Progress appears only under the item whose id matches the one being saved.
    if (library.saving == id) {
        LinearProgressIndicator(Modifier.fillMaxWidth())
        Hint(library.progress)
    }
}

private fun openMaterial(navigate: (String) -> Unit, id: String) {
    navigate("material/$id")
}

private fun startLibraryDownload(actions: UiActions, library: OnlineLibrary) {
    actions.run(DownloadLibraryAction(library, actions))
}

private fun removeSavedLibrary(actions: UiActions, library: OnlineLibrary, id: String) {
    actions.run(RemoveLibraryAction(library, id))
}

private fun saveLibrary(actions: UiActions, library: OnlineLibrary, id: String) {
    actions.run(SaveLibraryAction(library, actions, id))
}
