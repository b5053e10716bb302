/*
 * Holds one vocabulary entry with its part of speech, pronunciation, meaning, example,
 * collocation, tags and source.
 */
package cn.pribedor.study.core

data class Word(
    val id: String,
    val word: String,
    val pos: String,
    val ipa: String,
    val meaning: String,
    val example: String,
    val collocation: String,
    val tags: List<String>,
    val source: String,
    val ipaSource: String = "ECDICT",
)
