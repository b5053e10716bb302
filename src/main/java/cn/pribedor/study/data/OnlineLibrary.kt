/*
 * Keeps a per-account library of exam papers by merging folders saved on disk with a catalog
 * fetched through Api, and exposes the merged list, status text and saved ids as Compose state.
 * attach must run first for each session: it resets all state, chooses a storage folder from a
 * SHA-256 hash of the session's address and user id, reloads, and gives Catalog an audio resolver.
 * refresh, save and remove take one mutex, and each records the identity when it starts so that a
 * later account switch discards or rejects its result. paper and page look for local files before
 * asking the network.
 */
package cn.pribedor.study.data

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.io.deleteRecursively
import org.json.JSONObject

class OnlineLibrary(private val context: Context, private val catalog: Catalog) {
    var papers by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var saving by mutableStateOf("")
        private set
    var progress by mutableStateOf("")
        private set
    var savedIds by mutableStateOf<Set<String>>(emptySet())
        private set

    private var online: JSONObject? = null
    private var identity = ""
    private var address = ""
    /**
     * Placeholder folder until attach replaces it with the hashed per-account folder.
     */
    private var root = File(context.filesDir, "library/unavailable")
    /**
     * Insertion-ordered cache of fetched papers; paper runs outside the mutex on IO threads, so
     * every access goes through synchronized.
     */
    private val documents = LinkedHashMap<String, JSONObject>()
    private val lock = Mutex()

    fun attach(session: LoginSession?) {
        identity = session?.let { "${it.address}|${it.userId}" }.orEmpty()
        address = session?.address.orEmpty()
        // The folder name is the 64 hex characters of the identity's SHA-256 digest. A null
        // session gives an empty identity, and offline then lists nothing.
        root = File(context.filesDir, "library/${MessageDigest.getInstance("SHA-256").digest(identity.toByteArray()).joinToString("") { "%02x".format(it) }}")
        online = null
        synchronized(documents) { documents.clear() }
        papers = emptyList()
        loading = false
        error = null
        saving = ""
        progress = ""
        reload()
        catalog.onlineAudio = { audio(it) }
    }

    /**
     * Only finished saves count: staging folders, folders without paper.json and unreadable JSON
     * are all skipped.
     */
    private fun offline() = if (identity.isEmpty()) emptyList() else root.listFiles().orEmpty().filter {
        it.isDirectory && !it.name.endsWith(".staging") && File(it, "paper.json").isFile
    }.mapNotNull { runCatching { JSONObject(File(it, "paper.json").readText()) }.getOrNull() }

    private fun reload() {
        val offline = offline()
        savedIds = offline.map { it.getString("id") }.toSet()
        val summaries = LinkedHashMap<String, JSONObject>()
        offline.forEach { summaries[it.getString("id")] = it.getJSONObject("summary") }
        // Catalog entries are written after saved ones, so for a shared id the online summary
        // replaces the stored one.
        online?.getJSONArray("papers")?.objects()?.forEach { summaries[it.getString("id")] = it }
        // Ids sort as strings, so cet6-2024-12-v1 comes before cet6-2024-06-v3.
        papers = summaries.values.sortedByDescending { it.getString("id") }
        catalog.extraTraining = offline.map { it.getJSONObject("training").toString() } + listOfNotNull(online?.getJSONObject("training")?.toString())
        catalog.load()
    }

    suspend fun refresh(api: Api): Unit = lock.withLock {
        // Captured so a response that arrives after attach switches accounts leaves the new
        // account's state alone.
        val current = identity
        loading = true
        error = null
        try {
            val catalog = api.call("/v1/library/catalog")
            if (identity == current) {
                online = catalog
                reload()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            if (identity == current) error = "资料暂未连接，请检查网络后重试"
        } finally {
            if (identity == current) loading = false
        }
    }

    /**
     * Accepts ids such as cet6-2024-06-v1: four digits, two digits, then v1 to v3; anything else
     * throws IllegalArgumentException.
     */
    private fun valid(id: String) = require(id.matches(Regex("cet6-\\d{4}-\\d{2}-v[1-3]")))

    suspend fun paper(api: Api, id: String): JSONObject = withContext(Dispatchers.IO) {
        valid(id)
        val current = identity
        val local = File(root, "$id/paper.json")
        if (local.isFile) return@withContext JSONObject(local.readText())
        synchronized(documents) { documents[id] }?.let { return@withContext it }
        val document = api.call("/v1/library/papers/$id")
        // Fails rather than caching a paper fetched for an account that is no longer attached.
        check(identity == current) { "账号已切换，请重新打开资料" }
        // Keep at most four fetched papers in memory, dropping the oldest entry first.
        synchronized(documents) {
            documents[id] = document
            while (documents.size > 4) documents.remove(documents.keys.first())
        }
        document
    }

    suspend fun page(api: Api, id: String, name: String): ByteArray = withContext(Dispatchers.IO) {
        valid(id)
        // Only names like page-007.jpg, with exactly three digits, are allowed.
        require(name.matches(Regex("page-\\d{3}\\.jpg")))
        val local = File(root, "$id/$name")
        if (local.isFile) local.readBytes() else api.libraryBytes("/v1/library/files/$id/$name")
    }

    fun audio(path: String): Uri? {
        if (!path.startsWith("/v1/library/files/")) return null
        val parts = path.removePrefix("/v1/library/files/").split('/')
        // Only paths shaped like /v1/library/files/cet6-2024-06-v1/audio.mp3 are resolved; other
        // paths give null.
        if (parts.size != 2 || !parts[0].matches(Regex("cet6-\\d{4}-\\d{2}-v[1-3]")) || parts[1] != "audio.mp3") return null
        val local = File(root, parts.joinToString("/"))
        // A saved copy wins; otherwise the server address is prefixed to the path, or null when no
        // session is attached.
        return if (local.isFile) Uri.fromFile(local) else address.takeIf { it.isNotEmpty() }?.let { Uri.parse("$it$path") }
    }

    suspend fun save(api: Api, id: String) = lock.withLock { withContext(Dispatchers.IO) {
        valid(id)
        val current = identity
        // Captured so files land in the folder of the account that started the save.
        val destination = root
        val staging = File(destination, "$id.staging")
        saving = id
        progress = "准备保存…"
        try {
            val document = paper(api, id)
            // Clears anything left by an earlier failed attempt before recreating the folder.
            staging.deleteRecursively()
            check(staging.mkdirs())
            val files = document.getJSONArray("files").objects()
            files.forEachIndexed { index, file ->
                check(identity == current) { "账号已切换" }
                val name = file.getString("name")
                // Restricts names to letters, digits, underscore, dot and hyphen without "..", so
                // every file stays inside staging.
                require(name.matches(Regex("[A-Za-z0-9_.-]+")) && !name.contains(".."))
                progress = "${index + 1} / ${files.size} 个文件"
                api.saveLibraryFile(file.getString("path"), File(staging, name), file.getLong("bytes"), file.getString("sha256"))
            }
            check(identity == current) { "账号已切换" }
            // Stores the listed summary so reload can show it offline; throws if the id is absent
            // from papers.
            document.put("summary", papers.first { it.getString("id") == id })
            File(staging, "paper.json").writeText(document.toString())
            val target = File(destination, id)
            // Renaming the complete folder publishes the save in one step; an existing target
            // stops it.
            check(!target.exists() && staging.renameTo(target)) { "该资料已保存，请返回资料列表" }
            reload()
        } finally {
            // After a successful rename staging no longer exists, so this only removes partial
            // downloads.
            staging.deleteRecursively()
            if (identity == current) { saving = ""; progress = "" }
        }
    } }

    suspend fun remove(id: String) = lock.withLock { withContext(Dispatchers.IO) {
        valid(id)
        // Deleting the folder drops the paper from offline, and reload then updates savedIds and
        // papers.
        check(File(root, id).deleteRecursively()) { "删除未完成，请重试" }
        reload()
    } }
}
