/*
 * Stand-in for the outside AI grader that the real server asks to review writing and translation
 * drafts (an outside service that isn't rebuilt here). It derives a plain report from the
 * submitted text alone: word and sentence counts, coverage of the prompt, and a few mechanical
 * rules (capitals, the pronoun I, doubled words, end punctuation, spacing).
 */
package cn.pribedor.study.stubs

import org.json.JSONArray
import org.json.JSONObject

object StandInGrader {
    private val connectors = listOf("however", "therefore", "moreover", "furthermore", "in addition", "for example", "as a result", "on the other hand", "first", "finally", "in conclusion")
    private val common = setOf("about", "which", "their", "there", "these", "those", "should", "would", "could", "write", "words", "essay", "least", "minutes", "allowed", "directions", "following", "title", "part")

    /** The report ReviewReportView reads, or null when the text holds no English to grade. */
    fun report(kind: String, prompt: String, original: String): JSONObject? {
        val words = Regex("[A-Za-z]+(?:['-][A-Za-z]+)*").findAll(original).map { it.value.lowercase() }.toList()
        if (words.isEmpty()) return null
        val sentences = original.trim().split(Regex("(?<=[.!?])\\s+")).filter { it.isNotBlank() }
        val fixes = sentences.map(::fix)
        val issues = fixes.sumOf { it.second.size }
        val variety = words.toSet().size.toDouble() / words.size
        val grammar = (5.0 - issues * 0.5).coerceAtLeast(0.0)
        val rows = JSONArray()
        val dimensions: List<Pair<String, Double>>
        val onTopic: Boolean
        val summary: String
        val reference: String
        if (kind == "translation") {
            val source = prompt.split(Regex("(?<=[。！？；])")).map { it.trim() }.filter { it.isNotBlank() }
            val chinese = prompt.count { it in '\u4e00'..'\u9fff' }
            val coverage = if (source.isEmpty()) 1.0 else minOf(sentences.size, source.size).toDouble() / source.size
            onTopic = words.size >= chinese * 0.3
            dimensions = listOf(
                "忠实度" to 5 * coverage * (if (onTopic) 1.0 else 0.6),
                "通顺度" to grammar,
                "用词" to (variety * 5 + 0.5).coerceAtMost(5.0),
            )
            (0 until maxOf(source.size, sentences.size)).forEach { i ->
                val line = sentences.getOrNull(i).orEmpty()
                rows.put(JSONObject().put("source", source.getOrNull(i).orEmpty()).put("original", line).put("revision", fixes.getOrNull(i)?.first.orEmpty())
                    .put("reason", if (line.isBlank()) "这一句原文还没有对应译文。" else fixes[i].second.ifEmpty { listOf("未发现书写问题，可对照原文检查用词。") }.joinToString("；")))
            }
            summary = "原文 ${source.size} 句，译文 ${sentences.size} 句、${words.size} 词。" + if (onTopic) "篇幅与原文相当。" else "译文明显短于原文，可能有遗漏。"
            reference = "逐句对照原文翻译，保持句数一致；长句可用 which、while 或分号连接。"
        } else {
            val keys = Regex("[A-Za-z]{5,}").findAll(prompt).map { it.value.lowercase() }.filter { it !in common }.toSet()
            onTopic = keys.isEmpty() || keys.any { it in words }
            val used = connectors.filter { Regex("\\b$it\\b").containsMatchIn(original.lowercase()) }
            dimensions = listOf(
                "内容与切题" to minOf(words.size / 150.0, 1.0) * 4 + if (onTopic) 1 else 0,
                "结构与连贯" to minOf(sentences.size / 8.0, 1.0) * 3 + minOf(used.size / 3.0, 1.0) * 2,
                "语言与词汇" to (variety * 4 + if (words.sumOf { it.length }.toDouble() / words.size >= 4.5) 1.0 else 0.5).coerceAtMost(5.0),
                "语法与书写" to grammar,
            )
            sentences.forEachIndexed { i, line ->
                if (fixes[i].second.isNotEmpty()) rows.put(JSONObject().put("source", "").put("original", line).put("revision", fixes[i].first).put("reason", fixes[i].second.joinToString("；")))
            }
            summary = "共 ${words.size} 词、${sentences.size} 句，平均每句 ${words.size / sentences.size.coerceAtLeast(1)} 词。" +
                (if (words.size < 150) "未达到 150 词的要求。" else "字数达标。") + if (onTopic) "内容围绕题目。" else "未见题目中的关键词，注意切题。"
            reference = "可用衔接：" + (connectors - used.toSet()).take(4).joinToString("、") { it.replaceFirstChar(Char::uppercase) + ", …" }
        }
        val scores = dimensions.map { it.first to Math.round(it.second.coerceIn(0.0, 5.0) * 10) / 10.0 }
        return JSONObject().put("estimated_score", Math.round(scores.sumOf { it.second } / (scores.size * 5) * 150) / 10.0).put("on_topic", onTopic)
            .put("summary", summary).put("dimensions", JSONArray(scores.map { (name, score) -> JSONObject().put("name", name).put("score", score).put("feedback", feedback(name, score)) }))
            .put("sentences", rows).put("optimized", fixes.joinToString(" ") { it.first }).put("reference", reference)
    }

    private fun feedback(name: String, score: Double) = when {
        score >= 4 -> "$name 表现稳定。"
        score >= 2.5 -> "$name 基本达标，仍有提升空间。"
        else -> "$name 较弱，建议针对练习。"
    }

    /** The sentence with the mechanical rules applied, and the reason for each change. */
    private fun fix(sentence: String): Pair<String, List<String>> {
        var text = sentence.trim()
        val reasons = mutableListOf<String>()
        fun rule(reason: String, change: (String) -> String) { val next = change(text); if (next != text) { text = next; reasons += reason } }
        rule("多余空格") { it.replace(Regex(" {2,}"), " ") }
        rule("重复用词") { it.replace(Regex("\\b(\\w+) \\1\\b", RegexOption.IGNORE_CASE), "$1") }
        rule("代词 I 应大写") { it.replace(Regex("\\bi\\b"), "I") }
        rule("句首字母应大写") { it.replaceFirstChar(Char::uppercase) }
        rule("句末缺少标点") { if (it.last() in ".!?\"") it else "$it." }
        return text to reasons
    }
}
