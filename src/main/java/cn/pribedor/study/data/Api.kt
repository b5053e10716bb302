/*
 * Authenticated JSON calls go to the server address held in a LoginSession over one OkHttp client.
 * call and libraryBytes first refresh the access token when it is within 30 seconds of expiry, and
 * retry once after a 401. refresh is serialized by a companion Mutex that every Api instance
 * shares, and it reads the SecureSession store first, so a token already rotated there is adopted
 * rather than spending the refresh token again. raw performs each single HTTP exchange and turns
 * error statuses and non-JSON bodies into ApiFailure, while address validates a server address
 * typed in by the user.
 */
package cn.pribedor.study.data

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class Api(private val secure: SecureSession, initial: LoginSession) {
    val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(95, TimeUnit.SECONDS).build()
    /**
     * Only refresh replaces this, under the mutex; every request reads address and access from it
     * when the request is built.
     */
    var session = initial
        private set

    suspend fun call(path: String, body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        // With expires at 100_000 and now at 75_000, 100_000 < 105_000, so refresh runs before the
        // request.
        if (session.expires < System.currentTimeMillis() + 30_000L) refresh()
        // Only an ApiFailure with status 401 leads to one refresh and one retry; other failures,
        // and any failure of the retry, propagate.
        runCatching { raw(session.address, path, body, session.access) }.getOrElse {
            if ((it as? ApiFailure)?.status != 401) throw it
            refresh(); raw(session.address, path, body, session.access)
        }
    }

    suspend fun libraryBytes(path: String): ByteArray = withContext(Dispatchers.IO) {
        // Only paths under the library file route are accepted, and any path containing ".." is
        // rejected.
        require(path.startsWith("/v1/library/files/") && ".." !in path)
        if (session.expires < System.currentTimeMillis() + 30_000L) refresh()
        runCatching { readLibrary(path) }.getOrElse {
            if ((it as? ApiFailure)?.status != 401) throw it
            refresh(); readLibrary(path)
        }
    }

    suspend fun saveLibraryFile(path: String, target: File, bytes: Long, sha: String) =
        withContext(Dispatchers.IO) {
            require(path.startsWith("/v1/library/files/") && ".." !in path)
            // A health call runs first, so call's refresh logic handles an expiring or rejected
            // token before session.access is used below; the download itself is not retried on
            // 401.
            call("/health") // 复用 401 自动刷新
            val request = Request.Builder().url(session.address + path)
                .header("Authorization", "Bearer ${session.access}").build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful)
                    throw ApiFailure(response.code, "离线保存失败，请重试")
                val digest = MessageDigest.getInstance("SHA-256")
                var received = 0L
                try {
                    target.outputStream().use { out ->
                        response.body!!.byteStream().use { input ->
                            val buffer = ByteArray(1024 * 64)
                            while (true) {
                                // Cancellation is checked before each 64 KiB read, so a cancelled
                                // coroutine throws here and the catch below deletes the partial
                                // file.
                                currentCoroutineContext().ensureActive()
                                val read = input.read(buffer); if (read < 0) break
                                received += read
                                // The download stops as soon as it exceeds the expected size; with
                                // bytes 100, the second 64-byte chunk gives 128 and fails.
                                require(received <= bytes) { "资料大小不符" }
                                digest.update(buffer, 0, read); out.write(buffer, 0, read)
                            }
                        }
                    }
                    // The digest is lowercase hex with two characters per byte, so sha must be 64
                    // lowercase hex characters to match.
                    require(received == bytes && digest.digest()
                        .joinToString("") { "%02x".format(it) } == sha) { "资料校验失败，请重试" }
                } catch (error: Exception) {
                    // A short, oversized, mismatched or cancelled download leaves no file behind.
                    target.delete(); throw error
                }
            }
        }

    suspend fun refresh() {
        refreshMutex.withLock {
            val current = secure.read()
            // A stored session that is missing or belongs to another user or server means this one
            // is stale, so the refresh fails with 401 instead of reviving it.
            if (current == null || current.userId != session.userId ||
                current.address != session.address
            ) throw ApiFailure(401, "账号已退出或切换，请重新打开当前账号")
            // A different refresh token for the same user and server means the stored session was
            // already rotated, for example by another Api while this one waited; it is adopted
            // without a network call.
            if (current.userId == session.userId &&
                current.address == session.address && current.refresh != session.refresh
            ) { session = current; return }
            // No bearer token is sent here; the refresh token travels in the JSON body.
            val response = raw(
                session.address, "/v1/auth/refresh",
                JSONObject().put("refresh_token", session.refresh)
            )
            // address, name and has_history are copied from the current session into the response,
            // so the parsed session keeps them.
            val next = LoginSession.from(
                response.put("address", session.address).put("name", session.name)
                    .put("has_history", session.hasHistory)
            )
            // next is only stored if session is still the stored one; otherwise nothing is
            // replaced and the call fails.
            if (!secure.replaceIfCurrent(session, next)) throw ApiFailure(401, "账号已退出或切换")
            session = next
        }
    }

    suspend fun raw(
        address: String, path: String, body: JSONObject? = null, token: String = ""
    ): JSONObject = withContext(Dispatchers.IO) {
        // address must have no trailing slash, as address() produces, and path must begin with
        // "/".
        val builder = Request.Builder().url(address + path)
        if (token.isNotEmpty()) builder.header("Authorization", "Bearer $token")
        // A non-null body makes the request a POST; otherwise it is a GET.
        body?.let {
            builder.post(
                it.toString()
                    .toRequestBody("application/json; charset=utf-8".toMediaType())
            )
        }
        client.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // A non-JSON body becomes null: an error status then gets the fallback message, as does
            // one with no detail, and a success a 502.
            val json = runCatching { JSONObject(text) }.getOrNull()
            if (!response.isSuccessful) throw ApiFailure(
                response.code, json?.optString("detail")?.take(300)?.ifEmpty { null } ?: "服务器暂时不可用"
            )
            json ?: throw ApiFailure(502, "服务器响应格式错误")
        }
    }

    private fun readLibrary(path: String): ByteArray {
        val request = Request.Builder().url(session.address + path)
            .header("Authorization", "Bearer ${session.access}")
            .header("Cache-Control", "no-store").build()
        return client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw ApiFailure(response.code, "资料读取失败，请重试")
            // The declared length is checked first; an unknown length of -1 passes and is bounded
            // by the loop check instead.
            require((response.body?.contentLength()?:0L) <= LIBRARY_BYTES) { "页面过大" }
            val output = ByteArrayOutputStream()
            response.body!!.byteStream().use { input ->
                val buffer = ByteArray(1024 * 64)
                while (true) {
                    val size = input.read(buffer); if (size < 0) break
                    // Memory stays bounded at LIBRARY_BYTES; with 11_990_000 bytes buffered, a
                    // full 65_536-byte read reaches 12_055_536 and fails.
                    require(output.size() + size <= LIBRARY_BYTES) { "页面过大" }
                    output.write(buffer, 0, size)
                }
            }
            output.toByteArray()
        }
    }

    companion object {
        private val refreshMutex = Mutex()
        private const val LIBRARY_BYTES = 12_000_000

        fun address(value: String): String {
            // Surrounding spaces and one trailing slash are removed; after that, any user info,
            // query, fragment or path is rejected.
            val uri = runCatching { URI(value.trim().removeSuffix("/")) }.getOrNull()
                ?: throw IllegalArgumentException("请输入有效的 HTTPS 服务地址")
            require(
                uri.host != null && uri.userInfo == null && uri.query == null &&
                    uri.fragment == null && uri.path.isNullOrEmpty()
            ) { "请输入不带路径的服务地址" }
            // && binds tighter than ||, so https passes for any host, while http passes only for
            // the three listed local hosts.
            require(uri.scheme == "https" || uri.scheme == "http" &&
                uri.host in listOf("localhost", "127.0.0.1", "10.0.2.2")) { "服务地址需要 HTTPS，本机调试可使用 HTTP" }
            return uri.toString()
        }
    }
}
