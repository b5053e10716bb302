/*
 * Holds one study passage: its text, questions and source details, plus optional audio, subtitles,
 * duration, and session and volume labels that default to unlabelled placeholders.
 */
package cn.pribedor.study.core

data class Passage(
    val id: String, val module: Module, val title: String, val type: String, val year: String,
    val source: String, val license: String, val sample: Boolean, val paragraphs: List<Paragraph>,
    val questions: List<Question>,
    /** 音频路径，空表示无音频。 */
    val audio: String = "",
    /** 字幕轨，默认为空。 */
    val subtitles: List<Subtitle> = emptyList(),
    /** 音频时长（毫秒），默认 0。 */
    val durationMs: Long = 0L,
    /** 场次名。 */
    val session: String = "未标场次",
    /** 卷次。 */
    val volume: String = "未标卷次",
)
