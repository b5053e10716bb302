package cn.pribedor.study.core

/** One paragraph of a passage; questions and reading marks refer to it by id. */
data class Paragraph(val id: String, val text: String)
