/*
 * A WorkManager coroutine worker fetches one file for the signed-in user (an app package or a
 * resource archive), resuming into a partial file, checks its SHA-256 and exact size, then either
 * copies it to an .apk or unpacks it into the resources directory. doWork takes a per kind:id
 * mutex from the shared companion map before download runs on the IO dispatcher. The .part file
 * outlives transient failures so a later attempt can resume with a Range header; a failed check
 * deletes it. installResource extracts into a staging directory, validates it and swaps it with
 * the live copy, keeping the previous copy until the swap succeeds.
 */
package cn.pribedor.study.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import cn.pribedor.study.core.ResourceValidation
import cn.pribedor.study.data.Api
import cn.pribedor.study.data.ApiFailure
import cn.pribedor.study.data.SecureSession
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONException

class DownloadWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        // Missing kind or id render as "null" here, so such runs still share one key; download
        // then fails them.
        val key = "${inputData.getString("kind")}:${inputData.getString("id")}"
        // computeIfAbsent is atomic on ConcurrentHashMap, so concurrent workers for the same key
        // get the same Mutex.
        val mutex = locks.computeIfAbsent(key) { Mutex() }
        // Holding the lock through the whole download keeps two workers from writing the same
        // .part file at once.
        mutex.withLock { return download() }
    }

    private suspend fun download(): Result = withContext(Dispatchers.IO) {
        val secure = SecureSession(applicationContext)
        // An exception or null while reading the stored session fails the work instead of retrying
        // it.
        val session = runCatching { secure.read() }.getOrNull()
            ?: return@withContext Result.failure()
        // Work queued for a user other than the current session's user is failed before any
        // request is made.
        if (session.userId != inputData.getString("user_id")) {
            return@withContext Result.failure()
        }
        val api = Api(secure, session)
        val kind = inputData.getString("kind") ?: return@withContext Result.failure()
        val id = inputData.getString("id") ?: return@withContext Result.failure()
        // The id becomes a file name under root, so it is limited to 1 to 120 letters, digits,
        // underscores, dots or hyphens.
        if (!id.matches(Regex("[A-Za-z0-9_.-]{1,120}"))) {
            return@withContext Result.failure()
        }
        val sha = inputData.getString("sha256") ?: return@withContext Result.failure()
        // Defaults to 0, which skips the oversize check in the loop.
        val expected = inputData.getLong("bytes", 0)
        val root = File(applicationContext.filesDir, if (kind == "apk") "updates" else "downloads")
            .also { it.mkdirs() }
        val partial = File(root, "$id.part")
        try {
            // Any failure here reaches the catch below like other errors; the bearer token is read
            // from api.session after this call.
            api.call("/health")
            val path = if (kind == "apk") "/v1/app/releases/apk/$id" else "/v1/resources/$id"
            // length() is 0 for a missing file, so a fresh download sends no Range header.
            val offset = partial.length()
            val request = Request.Builder()
                .url(session.address + path)
                .header("Authorization", "Bearer ${api.session.access}")
            if (offset > 0) {
                request.header("Range", "bytes=$offset-")
            }
            api.client.newCall(request.build()).execute().use { response ->
                if (response.code == 416 && partial.length() == expected) {
                    // The partial file is already complete; go straight to verification.
                } else {
                    if (!response.isSuccessful) {
                        throw ApiFailure(response.code, "下载失败，请重试")
                    }
                    // The body is appended only on a 206 whose Content-Range starts at the
                    // requested offset (offset 5000 needs "bytes 5000-"); any other success
                    // carries the whole file, so the partial is truncated first.
                    val ranged = response.code == 206 &&
                        response.header("Content-Range")?.startsWith("bytes $offset-") == true
                    RandomAccessFile(partial, "rw").use { output ->
                        if (ranged) {
                            output.seek(offset)
                        } else {
                            output.setLength(0)
                        }
                        response.body!!.byteStream().use { input ->
                            val buffer = ByteArray(64 * 1024)
                            var yielded = 0L
                            var read = input.read(buffer)
                            while (read >= 0) {
                                // Returning retry on stop leaves the bytes written so far in place
                                // for the next attempt.
                                if (isStopped) {
                                    return@withContext Result.retry()
                                }
                                output.write(buffer, 0, read)
                                // Oversized bodies are discarded and throw IllegalArgumentException,
                                // which the catch never retries.
                                if (expected > 0 && output.length() > expected) {
                                    partial.delete()
                                    throw IllegalArgumentException("下载大小超出清单")
                                }
                                // yielded starts at 0, so the first chunk reports progress;
                                // afterwards at most once per 500 ms.
                                if (System.currentTimeMillis() - yielded > 500) {
                                    setProgress(workDataOf(
                                        "downloaded" to output.length(),
                                        "total" to expected
                                    ))
                                    yielded = System.currentTimeMillis()
                                }
                                read = input.read(buffer)
                            }
                        }
                    }
                }
            }
            // The hash covers the whole partial file, including bytes kept from earlier attempts.
            val digest = MessageDigest.getInstance("SHA-256")
            partial.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Each byte becomes two lowercase hex digits, so the sha input must be lowercase hex
            // to match.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            // With expected 0 only an empty file can pass this size check.
            if (actual != sha || partial.length() != expected) {
                partial.delete()
                throw IllegalArgumentException("校验失败，文件已丢弃，请重新下载")
            }
            if (kind == "apk") {
                val target = File(root, "$id.apk")
                partial.copyTo(target, overwrite = true)
                partial.delete()
                return@withContext Result.success(workDataOf("path" to target.absolutePath))
            }
            // If install throws an IOException the partial is kept; the retry asks for bytes from
            // its full length, and a 416 at the expected size sends it straight back to
            // verification.
            installResource(partial, id)
            partial.delete()
            Result.success()
        } catch (error: Exception) {
            val message = when (error) {
                is ApiFailure, is IllegalArgumentException -> error.message
                else -> "下载中断，将保留进度供重试"
            }
            // Example: an IOException on attempt 2 retries, while an ApiFailure with status 404 or
            // any IllegalArgumentException fails at once.
            if (runAttemptCount < 5 &&
                error !is IllegalArgumentException &&
                (error !is ApiFailure || error.status !in listOf(401, 403, 404))
            ) {
                Result.retry()
            } else {
                Result.failure(workDataOf("error" to (message ?: "")))
            }
        }
    }

    /**
     * Unpacks the verified archive into a staging directory and replaces the live resource
     * directory for id; any exception deletes staging and is rethrown to download.
     */
    @Throws(IOException::class, JSONException::class)
    private fun installResource(zip: File, id: String) {
        val target = File(applicationContext.filesDir, "resources")
        target.mkdirs()
        val staging = File(target, "$id.staging")
        staging.deleteRecursively()
        staging.mkdirs()
        try {
            var total = 0L
            var count = 0
            ZipInputStream(zip.inputStream()).use { archive ->
                while (true) {
                    val entry = archive.nextEntry ?: break
                    // canonicalFile resolves ".." segments, so the prefix check sees the real
                    // destination.
                    val output = File(staging, entry.name).canonicalFile
                    // Reject entries that would land outside the staging directory.
                    require(output.path.startsWith(staging.canonicalPath + File.separator)) {
                        "资源包含无效路径"
                    }
                    // Directory entries count toward the 20000 limit too.
                    require(++count <= 20000) { "资源文件过多" }
                    if (entry.isDirectory) {
                        output.mkdirs()
                    } else {
                        output.parentFile!!.mkdirs()
                        output.outputStream().use { write ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                val read = archive.read(buffer)
                                if (read < 0) break
                                total += read
                                // total spans every entry, so the 1 GiB cap applies to the whole
                                // unpacked size.
                                require(total <= 1024L * 1024 * 1024) { "解压空间超出限制" }
                                write.write(buffer, 0, read)
                            }
                        }
                    }
                    archive.closeEntry()
                }
            }
            // Validation runs before the live directory is touched.
            ResourceValidation.check(staging, id)
            val live = File(target, id)
            val previous = File(target, "$id.previous")
            if (live.exists()) {
                previous.deleteRecursively()
                // A failed rename throws IllegalArgumentException, which download turns into a
                // failure without retry.
                require(live.renameTo(previous))
            }
            if (!staging.renameTo(live)) {
                // Puts the old copy back when the new one cannot be moved in.
                previous.renameTo(live)
                throw IllegalStateException("资源替换未完成")
            }
            // The old copy is removed only once the new directory is live.
            previous.deleteRecursively()
        } catch (error: Exception) {
            staging.deleteRecursively()
            throw error
        }
    }

    companion object {
        /**
         * Shared by all workers in the process, one Mutex per kind:id key; entries are never
         * removed.
         */
        private val locks = ConcurrentHashMap<String, Mutex>()
    }
}
