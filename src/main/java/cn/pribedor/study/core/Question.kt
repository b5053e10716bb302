/*
 * Immutable data class holding one question's fields, with defaults for difficulty, evidence
 * timing, number and verification.
 */
package cn.pribedor.study.core

data class Question(
    val id: String,
    val type: String,
    val stem: String,
    val options: List<String>,
    val answer: String,
    val explanation: String,
    val paragraph: String,
    val tags: List<String>,
    val difficulty: Int = 2,
    val evidenceMs: Long? = null,
    val number: Int = 0,
    val evidenceVerified: Boolean = true
)
