/*
 * Builds the resources hub, the app-update flow and the license viewer, plus helpers that queue
 * background downloads carrying an expected checksum and size. queueDownload wraps downloadRequest
 * and enqueues it under a unique name per kind and id. UpdateScreen asks the session's server for
 * the latest release, queues the APK download and watches progress through the per-user
 * "downloads:" tag. Before installing, it re-hashes the file and compares package name, version
 * code and signer set with the running app. LicenseScreen reads each asset under licenses once,
 * off the main thread, and expands one entry at a time.
 */
package cn.pribedor.study.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import cn.pribedor.study.StudyGraph
import cn.pribedor.study.work.DownloadWorker
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Input data gives the worker the kind, id, expected sha256, expected byte count and user id.
 * Three tags let observers find jobs per user, per account and per item; UpdateScreen watches the
 * "downloads:" one. Example: kind "apk", id "9", user 42 yields tags downloads:42, account:42 and
 * download:apk:9. The job waits for a connected network, and retries back off exponentially from
 * 30 seconds.
 */
fun downloadRequest(
    actions: UiActions,
    kind: String,
    id: String,
    sha: String,
    bytes: Long): OneTimeWorkRequest {
    // The user id is read when the request is built, so the job and its tags belong to the session
    // active at that moment.
    val user = actions.repo.api.session.userId
    return OneTimeWorkRequestBuilder<DownloadWorker>()
        .setInputData(workDataOf(
            "kind" to kind,
            "id" to id,
            "sha256" to sha,
            "bytes" to bytes,
            "user_id" to user))
        .setConstraints(Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build())
        .addTag("downloads:$user")
        .addTag("account:$user")
        .addTag("download:$kind:$id")
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
        .build()
}

fun queueDownload(
    actions: UiActions,
    kind: String,
    id: String,
    sha: String,
    bytes: Long) {
    val request = downloadRequest(actions, kind, id, sha, bytes)
    // With KEEP, a second tap while work named, say, "download:apk:9" is still pending or running
    // leaves that job in place and drops the new request.
    WorkManager.getInstance(actions.graph.context)
        .enqueueUniqueWork("download:$kind:$id",
            ExistingWorkPolicy.KEEP,
            request)
}

@Composable fun ResourcesScreen(
    graph: StudyGraph,
    meta: Map<String, String>,
    actions: UiActions,
    navigate: (String) -> Unit) = ScreenBody {
    Title("资料与空间", "资料默认在线打开，需要离线使用时再保存。")
    // Both counts are read from the graph's library at composition time.
    MenuRow(
        "真题资料库",
        "${graph.library.papers.size} 套原卷与解析 · " +
            "${graph.library.savedIds.size} 套已保存") {
        navigate("library")
    }
    Text("内置词库 ${graph.catalog.words.size} 词")
    Hint(
        "已保存的真题按账号保存在本机，可在资料库删除离线文件。" +
            "删除文件不会删除学习历史。")
    TextButton(
        { navigate("licenses") },
        content = { Text("来源与许可证") })
    TextButton(
        { navigate("update") },
        content = { Text("应用更新") })
}

@Composable fun UpdateScreen(
    actions: UiActions) {
    // Holds the parsed release JSON; it is kept with remember, so it starts empty again whenever
    // the screen re-enters composition.
    var latest by remember { mutableStateOf<JSONObject?>(null) }
    var busy by remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    val workManager = WorkManager.getInstance(ctx)
    // Emits the WorkInfo list for this user's downloads tag and starts from an empty list until
    // the first emission.
    val jobs by workManager
        .getWorkInfosByTagFlow("downloads:" +
            actions.repo.api.session.userId)
        .collectAsState(emptyList())
    ScreenBody {
        Title("应用更新", "当前 1.3.1-preview（8）")
        Hint(
            "更新源为当前账号登录的独立服务：" +
                "${actions.repo.api.session.address}。" +
                "如需更换服务，退出后在登录页配置新地址。")
        // busy disables the button while checking; it is cleared in finally, so a failed call
        // still re-enables the button.
        OutlinedButton(onClick = {
            busy = true
            actions.run {
                try {
                    latest = actions.repo.api.call(
                        "/v1/app/releases/latest")
                } finally {
                    busy = false
                }
            }
        }, enabled = !busy) {
            Text(if (busy) "检查中…" else "检查新版本")
        }
        // Details appear only when "available" is true and version_code exceeds 8, the build shown
        // in the title. With code 8 the "no newer version" hint shows, and with 9 the details do.
        // optInt yields 0 for a missing code, so that case also falls to the hint.
        latest?.let { u ->
            if (u.optBoolean("available") &&
                u.optInt("version_code") > 8) {
                val code = u.getInt("version_code")
                // Integer division twice by 1024 truncates, so 5,500,000 bytes shows as 5 MB.
                Text("${u.getString("version_name")} · " +
                    "${u.getLong("bytes") / 1024 / 1024} MB",
                    style = MaterialTheme.typography.titleLarge)
                Text(u.getString("changelog"))
                Hint("SHA-256：${u.getString("sha256")}")
                FilledTonalButton({
                    queueDownload(actions,
                        "apk",
                        code.toString(),
                        u.getString("sha256"),
                        u.getLong("bytes"))
                }) { Text("下载并校验更新包") }
                // The install button appears only once a file exists at
                // filesDir/updates/<code>.apk.
                val apk = File(ctx.filesDir, "updates/$code.apk")
                if (apk.isFile) {
                    Button({
                        // Without permission to install unknown apps, opens this package's system
                        // setting and returns, so the user must tap again after granting it.
                        if (!ctx.packageManager.canRequestPackageInstalls()) {
                            ctx.startActivity(
                                Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:${ctx.packageName}")))
                            return@Button
                        }
                        actions.run {
                            // Hashes in 64 KiB chunks; read returns -1 at end of stream, which
                            // ends the loop.
                            val sum = java.security.MessageDigest
                                .getInstance("SHA-256")
                            apk.inputStream().use {
                                val b = ByteArray(65_536)
                                var n = it.read(b)
                                while (n >= 0) {
                                    sum.update(b, 0, n)
                                    n = it.read(b)
                                }
                            }
                            // The digest becomes lowercase two-digit hex and must equal the server
                            // string exactly; a mismatch throws with the retry message.
                            require(sum.digest().joinToString("") { "%02x".format(it) } ==
                                u.getString("sha256")) { "安装前校验失败，请重新下载" }
                            @Suppress("DEPRECATION")
                            val incoming = ctx.packageManager
                                .getPackageArchiveInfo(apk.path,
                                    PackageManager.GET_SIGNING_CERTIFICATES)
                            @Suppress("DEPRECATION")
                            val running = ctx.packageManager
                                .getPackageInfo(ctx.packageName,
                                    PackageManager.GET_SIGNING_CERTIFICATES)
                            // The archive must parse, name this package and carry exactly the
                            // advertised version code; for example, code 9 requires
                            // longVersionCode 9.
                            require(incoming != null &&
                                incoming.packageName == ctx.packageName &&
                                incoming.longVersionCode == code.toLong())
                            {
                                "更新包的包名或版本不匹配"
                            }
                            // Signers are compared as sets of their char strings, so their order
                            // does not matter.
                            @Suppress("DEPRECATION")
                            val runningSign =
                                running.signingInfo
                                    ?.apkContentsSigners
                                    ?.map { it.toCharsString() }
                                    ?.toSet()
                            @Suppress("DEPRECATION")
                            val incomingSign =
                                incoming.signingInfo
                                    ?.apkContentsSigners
                                    ?.map { it.toCharsString() }
                                    ?.toSet()
                            require(runningSign == incomingSign) {
                                "更新包签名不一致"
                            }
                            // The authority "<package>.files" must match a FileProvider declared
                            // for this app, and the read grant lets the installer open the content
                            // URI.
                            ctx.startActivity(
                                Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(
                                        FileProvider
                                            .getUriForFile(ctx,
                                            "${ctx.packageName}.files",
                                            apk),
                                        "application/vnd.android.package-archive")
                                    .addFlags(
                                        Intent
                                            .FLAG_GRANT_READ_URI_PERMISSION))
                        }
                    }) { Text("验证签名并安装") }
                }
                // Lists every running or enqueued download job for this user, not only the APK.
                // The "downloaded" progress value defaults to 0, and 2,048,000 bytes shows as 2000
                // KB.
                jobs.filter {
                    it.state == androidx.work.WorkInfo
                        .State.RUNNING ||
                        it.state == androidx.work.WorkInfo
                            .State.ENQUEUED
                }.forEach {
                    val done = it.progress.getLong("downloaded", 0)
                    Text("${it.state} · ${done / 1024} KB")
                }
                Hint("更新必须同包名、同签名且版本号递增。" +
                    "安装由 Android 系统确认，正常升级保留学习数据库和媒体。")
            } else Hint("目前没有较新版本。")
        }
    }
}

@Composable fun LicenseScreen(graph: StudyGraph) {
    var licenses by remember { mutableStateOf(emptyMap<String, String>()) }
    // An empty string means no entry is expanded; the value is saveable, so it survives
    // configuration changes.
    var selected by rememberSaveable { mutableStateOf("") }
    // Runs once per entry into composition. A null asset listing becomes an empty map, so only the
    // title shows. Keys are asset file names and values are the full texts.
    LaunchedEffect(Unit) {
        licenses = withContext(Dispatchers.IO) {
            graph.context.assets.list("licenses").orEmpty().associateWith {
                graph.context.assets.open("licenses/$it")
                    .bufferedReader().use { r -> r.readText() }
            }
        }
    }
    ScreenBody {
        Title("来源与许可证", "词典与算法的开源声明如下。真题资料仅供个人备考使用。")
        licenses.forEach { (name, text) ->
            MenuRow(name, "点击展开完整声明") {
                // Tapping the open entry collapses it, and tapping another entry replaces it.
                selected = if (selected == name) "" else name
            }
            if (selected == name) {
                SelectionContainer { Text(text) }
            }
        }
    }
}
