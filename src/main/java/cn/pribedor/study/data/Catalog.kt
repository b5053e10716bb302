/*
 * Loads vocabulary, passages, prompts and exam papers from bundled JSON assets, then from
 * installed resource directories, then from extra training JSON, and publishes the merged lists.
 * load() merges every source into id-keyed maps, so a later source replaces an earlier entry with
 * the same id, and it assigns the public lists only at the end. Until load() runs, wordIndex is
 * empty and word() returns null for every token. passages, prompts and papers are Compose state,
 * so UI that reads them updates on each reload, while words is a plain field. audioUri resolves
 * media paths through an optional online provider, then installed directories, then the APK
 * assets.
 */
package cn.pribedor.study.data

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.pribedor.study.core.ExamPaper
import cn.pribedor.study.core.ExamSection
import cn.pribedor.study.core.Module
import cn.pribedor.study.core.Paragraph
import cn.pribedor.study.core.Passage
import cn.pribedor.study.core.Prompt
import cn.pribedor.study.core.Question
import cn.pribedor.study.core.Subtitle
import cn.pribedor.study.core.Word
import cn.pribedor.study.core.lookupWord
import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * getJSONObject throws JSONException for any element that is not an object, which aborts the whole
 * surrounding parse.
 */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).map(::getJSONObject)
fun JSONArray.strings(): List<String> = (0 until length()).map(::getString)

class Catalog(private val context: Context) {
    var words: List<Word> = emptyList()
        private set
    // Compose state: load() swaps in a new list on each run, and composables that read it
    // recompose.
    var passages by mutableStateOf<List<Passage>>(emptyList())
        private set
    var prompts by mutableStateOf<List<Prompt>>(emptyList())
        private set
    var papers by mutableStateOf<List<ExamPaper>>(emptyList())
        private set

    // Recomputed on every access by flattening passages in order, so it always reflects the latest
    // load().
    val questions: List<Question> get() = passages.flatMap { it.questions }

    /** 按需音频 URI 提供者；返回 null 时回退到本地资源。 */
    var onlineAudio: ((String) -> Uri?)? = null

    // Resolution order is the onlineAudio provider if it returns non-null, then installed resource
    // directories by descending name, then an asset URI; names sort as strings, so a directory "2"
    // is tried before "10".
    fun audioUri(relative: String): Uri? {
        onlineAudio?.invoke(relative)?.let { return it }
        // 优先采用已安装资源目录中的文件（目录名降序），否则退回 APK assets
        val roots = File(context.filesDir, "resources")
            .listFiles()?.filter { it.isDirectory }?.sortedByDescending { it.name }.orEmpty()
        for (root in roots) {
            val candidate = File(root, relative)
            // Canonical paths resolve .. and links, so a relative path that leaves root, such as
            // ../x, fails the prefix test and is skipped; an empty relative resolves to root
            // itself, which lacks the trailing separator, so it is skipped too.
            if (candidate.canonicalPath.startsWith(root.canonicalPath + File.separator) && candidate.isFile) {
                return Uri.fromFile(candidate)
            }
        }
        // A non-empty path not found on disk becomes an asset URI without any check that the asset
        // exists; an empty path gives null.
        return if (relative.isNotEmpty()) Uri.parse("asset:///$relative") else null
    }

    /** 额外训练内容的原始 JSON，装载时与内置训练内容合并。 */
    var extraTraining: List<String> = emptyList()

    // Read once, on first access during load(); keys keep the dictionary's own spelling, a
    // repeated word keeps its last entry, and every entry takes the file-level source with empty
    // example, collocation and tags.
    private val lookupBase: Map<String, Word> by lazy {
        val json = JSONObject(context.assets.open("lookup-dictionary.json")
            .bufferedReader(Charsets.UTF_8).use { it.readText() })
        json.getJSONArray("words").objects().associate {
            it.getString("word") to Word(
                id = "lookup:" + it.getString("word"),
                word = it.getString("word"),
                pos = it.optString("pos"),
                ipa = it.optString("ipa"),
                meaning = it.getString("meaning"),
                example = "",
                collocation = "",
                tags = emptyList(),
                source = json.getString("source"),
            )
        }
    }
    // Rebuilt by each load(), so a lookup resolves against the vocabulary as of the last load.
    private var wordIndex: Map<String, Word> = emptyMap()

    @Synchronized
    @Throws(IOException::class, JSONException::class)
    fun load() {
        // LinkedHashMap keeps first-insertion order, so an entry replaced by a later source keeps
        // its original position but takes the new value.
        val vocab = LinkedHashMap<String, Word>()
        val passageMap = LinkedHashMap<String, Passage>()
        val promptMap = LinkedHashMap<String, Prompt>()
        val paperMap = LinkedHashMap<String, ExamPaper>()
        loadVocabulary(vocab, context.assets.open("vocabulary.json").bufferedReader().use { it.readText() })
        loadTraining(passageMap, promptMap, paperMap, context.assets.open("training.json").bufferedReader().use { it.readText() })
        // 已安装资源包按目录名升序装载，后装载的覆盖先前同 id 的条目
        File(context.filesDir, "resources").listFiles()?.filter {
            // Directories ending in .staging are skipped; ascending name order means a later-named
            // directory replaces same-id entries from earlier ones, and extraTraining, applied
            // after all of them, overrides everything.
            it.isDirectory && !it.name.endsWith(".staging")
        }?.sortedBy { it.name }?.forEach { dir ->
            File(dir, "vocabulary.json").takeIf { it.exists() }?.let { loadVocabulary(vocab, it.readText()) }
            File(dir, "training.json").takeIf { it.exists() }?.let {
                loadTraining(passageMap, promptMap, paperMap, it.readText())
            }
        }
        extraTraining.forEach { loadTraining(passageMap, promptMap, paperMap, it) }
        // All parsing happens before this point, so a failure in any source leaves the previously
        // published lists untouched.
        words = vocab.values.toList()
        // On key clashes the right-hand map wins, so a vocabulary word overrides a dictionary
        // entry whose key equals its lowercased spelling; among vocabulary words sharing a
        // spelling, the last one wins.
        wordIndex = lookupBase + words.associateBy { it.word.lowercase() }
        passages = passageMap.values.toList()
        prompts = promptMap.values.toList()
        papers = paperMap.values.toList()
    }

    @Throws(JSONException::class)
    private fun loadVocabulary(target: MutableMap<String, Word>, text: String) {
        val json = JSONObject(text)
        json.getJSONArray("words").objects().forEach {
            target[it.getString("id")] = Word(
                id = it.getString("id"),
                word = it.getString("word"),
                pos = it.optString("pos"),
                ipa = it.optString("ipa"),
                meaning = it.getString("meaning"),
                example = it.optString("example"),
                collocation = it.optString("collocation"),
                tags = it.optJSONArray("tags")?.strings() ?: emptyList(),
                source = it.getString("source"),
                ipaSource = it.optString("ipa_source", "ECDICT"),
            )
        }
    }

    @Throws(JSONException::class)
    private fun loadTraining(
        passageMap: MutableMap<String, Passage>,
        promptMap: MutableMap<String, Prompt>,
        paperMap: MutableMap<String, ExamPaper>,
        text: String,
    ) {
        val json = JSONObject(text)
        // Only entries whose sample flag is explicitly false pass, because a missing flag counts
        // as true; kept objects therefore always store sample = false. An unknown module name
        // makes Module.valueOf throw IllegalArgumentException. Question fields default to
        // difficulty 2, number 0, evidence verified and no evidence time, and a missing session or
        // volume gets a fixed placeholder label.
        json.getJSONArray("passages").objects().filter { !it.optBoolean("sample", true) }.forEach {
            passageMap[it.getString("id")] = Passage(
                id = it.getString("id"),
                module = Module.valueOf(it.getString("module")),
                title = it.getString("title"),
                type = it.getString("type"),
                year = it.getString("year"),
                source = it.getString("source"),
                license = it.getString("license"),
                sample = it.getBoolean("sample"),
                paragraphs = it.getJSONArray("paragraphs").objects().map { p ->
                    Paragraph(p.getString("id"), p.getString("text"))
                },
                questions = it.getJSONArray("questions").objects().map { q ->
                    Question(
                        id = q.getString("id"),
                        type = q.getString("type"),
                        stem = q.getString("stem"),
                        options = q.getJSONArray("options").strings(),
                        answer = q.getString("answer"),
                        explanation = q.getString("explanation"),
                        paragraph = q.getString("paragraph"),
                        tags = q.getJSONArray("tags").strings(),
                        difficulty = q.optInt("difficulty", 2),
                        evidenceMs = if (q.has("evidence_ms")) q.getLong("evidence_ms") else null,
                        number = q.optInt("number", 0),
                        evidenceVerified = q.optBoolean("evidence_verified", true),
                    )
                },
                audio = it.optString("audio"),
                subtitles = it.optJSONArray("subtitles")?.let { subtitles ->
                    subtitles.objects().map { s -> Subtitle(s.getLong("start_ms"), s.getLong("end_ms"), s.getString("text")) }
                } ?: emptyList(),
                durationMs = it.optLong("duration_ms"),
                session = it.optString("session", "未标场次"),
                volume = it.optString("volume", "未标卷次"),
            )
        }
        // The passages, prompts and papers arrays are all required, so training JSON that lacks
        // any of them throws and aborts load(); prompts and papers use the same sample filter as
        // passages.
        json.getJSONArray("prompts").objects().filter { !it.optBoolean("sample", true) }.forEach {
            promptMap[it.getString("id")] = Prompt(
                id = it.getString("id"),
                module = Module.valueOf(it.getString("module")),
                title = it.getString("title"),
                text = it.getString("text"),
                source = it.getString("source"),
                sample = it.getBoolean("sample"),
            )
        }
        json.getJSONArray("papers").objects().filter { !it.optBoolean("sample", true) }.forEach {
            paperMap[it.getString("id")] = ExamPaper(
                id = it.getString("id"),
                title = it.getString("title"),
                sample = it.getBoolean("sample"),
                sections = it.getJSONArray("sections").objects().map { s ->
                    ExamSection(
                        module = Module.valueOf(s.getString("module")),
                        resourceId = s.getString("resource_id"),
                        seconds = s.getInt("seconds"),
                        weight = s.getDouble("weight"),
                    )
                },
                source = it.getString("source"),
            )
        }
    }

    // Strips surrounding whitespace and the listed ASCII punctuation, then tries the
    // lookupCandidates forms in order. For "Studies." the forms are studies, study, studie and
    // studi, and the first key present wins. Curly quotes are not trimmed here, so a token such as
    // ’tis fails the token pattern and yields null.
    fun word(token: String): Word? =
        lookupWord(wordIndex, token.trim().trim('.', ',', ';', ':', '?', '!', '"'))
}
