/*
 * Per-question mistake state: error count, correct streak, due and last times, and owning module.
 */
package cn.pribedor.study.core

data class Mistake(
    val questionId: String,
    val errors: Int,
    val correctStreak: Int,
    val due: Long,
    val last: Long,
    val module: String
)
