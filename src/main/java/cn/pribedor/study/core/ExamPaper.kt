/*
 * Immutable exam description: identity, sample flag, timed sections and source.
 */
package cn.pribedor.study.core

data class ExamPaper(
    val id: String,
    val title: String,
    val sample: Boolean,
    val sections: List<ExamSection>,
    val source: String
)
