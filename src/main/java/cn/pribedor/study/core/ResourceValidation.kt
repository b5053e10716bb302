/*
 * Checks that a study pack folder is well formed and stops at the first problem it finds. It
 * returns nothing, so a normal return means the folder passed. pack.json must have schema version
 * 1, the expected id, a version of at least 1, and a non-blank license and source. vocabulary.json
 * and training.json are optional, and each one present is checked in turn against a single id set
 * shared by all entries. The org.json getters throw JSONException for a missing key or a wrong
 * type, and require throws IllegalArgumentException when a rule fails.
 */
package cn.pribedor.study.core

import java.io.File
import org.json.JSONObject

object ResourceValidation {
    fun check(folder: File, expectedId: String) {
        val pack = JSONObject(File(folder, "pack.json").readText())
        require(pack.getInt("schema_version") == 1 && pack.getString("id") == expectedId && pack.getInt("version") >= 1)
        require(pack.getString("license").isNotBlank() && pack.getString("source").isNotBlank())
        // One set covers word, passage, question, prompt and paper ids, and add returns false on a
        // repeat. So a question that reuses a word's id fails even though the two come from
        // different files.
        val ids = linkedSetOf<String>()
        val vocabulary = File(folder, "vocabulary.json")
        if (vocabulary.exists()) {
            val words = JSONObject(vocabulary.readText()).getJSONArray("words")
            for (i in 0 until words.length()) {
                val item = words.getJSONObject(i)
                require(ids.add(item.getString("id")))
                require(item.getString("word").isNotBlank() && item.getString("meaning").isNotBlank() && item.getString("source").isNotBlank())
            }
        }
        val training = File(folder, "training.json")
        if (training.exists()) {
            val data = JSONObject(training.readText())
            // The three arrays must all be present, even when some of them are empty.
            require(listOf("passages", "prompts", "papers").all(data::has))
            val passages = data.getJSONArray("passages")
            for (i in 0 until passages.length()) {
                val item = passages.getJSONObject(i)
                require(item.getString("module") in listOf("reading", "listening"))
                require(item.getString("source").isNotBlank() && item.getString("license").isNotBlank())
                // The result is discarded, so the call only checks that the key is present and has
                // the right type. The other bare getter calls below do the same.
                item.getBoolean("sample")
                require(ids.add(item.getString("id")))
                item.getString("title")
                item.getString("type")
                item.getString("year")
                item.getJSONArray("paragraphs")
                val questions = item.getJSONArray("questions")
                for (j in 0 until questions.length()) {
                    val question = questions.getJSONObject(j)
                    require(ids.add(question.getString("id")))
                    question.getString("stem")
                    question.getString("type")
                    question.getString("paragraph")
                    question.getJSONArray("tags")
                    require(question.getString("answer").isNotBlank() && question.getString("explanation").isNotBlank() && question.getJSONArray("options").length() > 1)
                }
                // optString gives an empty string when the key is absent, so audio is optional.
                if (item.optString("audio").isNotEmpty()) {
                    // The audio file must resolve to a regular file inside the pack folder
                    val target = File(folder, item.getString("audio")).canonicalFile
                    // The separator added after the folder path stops a sibling such as
                    // "/packs/ab" from matching the folder "/packs/a". The canonical form has
                    // already resolved any ".." segments.
                    require(target.path.startsWith(folder.canonicalPath + File.separator) && target.isFile)
                }
                // This resets for each passage. Cues must be in order and must not overlap: cues
                // (0,1500) and (1500,3000) pass, but a cue starting at 1400 after one ending at
                // 1500 fails. duration_ms is read only when at least one cue exists.
                var previous = 0L
                val lines = item.optJSONArray("subtitles")
                if (lines != null) {
                    for (j in 0 until lines.length()) {
                        val line = lines.getJSONObject(j)
                        val start = line.getLong("start_ms")
                        val end = line.getLong("end_ms")
                        require(start >= previous && end > start && end <= item.getLong("duration_ms"))
                        line.getString("text")
                        previous = end
                    }
                }
            }
            val prompts = data.getJSONArray("prompts")
            for (i in 0 until prompts.length()) {
                val item = prompts.getJSONObject(i)
                require(ids.add(item.getString("id")))
                item.getString("title")
                item.getString("text")
                item.getString("source")
                item.getBoolean("sample")
                require(item.getString("module") in listOf("writing", "translation"))
            }
            val papers = data.getJSONArray("papers")
            for (i in 0 until papers.length()) {
                val item = papers.getJSONObject(i)
                require(ids.add(item.getString("id")))
                item.getString("title")
                item.getString("source")
                item.getBoolean("sample")
                val sections = item.getJSONArray("sections")
                require(sections.length() > 0)
                for (j in 0 until sections.length()) {
                    val section = sections.getJSONObject(j)
                    // The module name is passed to Module.valueOf, and resource_id is only read,
                    // not looked up in the id set.
                    Module.valueOf(section.getString("module"))
                    section.getString("resource_id")
                    // Seconds must be positive, and each weight must fall between 0.0 and 1.0
                    // inclusive. The weights are not summed.
                    require(section.getInt("seconds") > 0 && section.getDouble("weight") in 0.0..1.0)
                }
            }
        }
    }
}
