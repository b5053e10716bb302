/*
 * Helpers for practice screens: review order, option keys, numbering, type labels and a question's
 * module.
 */
package cn.pribedor.study.core

/**
 * Follows queue order, keeps the first of repeated ids and drops ids with no matching question.
 */
fun orderedReviewQuestions(questions: List<Question>, queue: List<String>): List<Question> {
    val byId = questions.associateBy { it.id }
    return queue.distinct().mapNotNull(byId::get)
}

/**
 * Matching uses the option text as key, others use letters A, B, C by index.
 */
fun questionOptionKey(question: Question, index: Int): String = when (question.type) {
    "matching" -> question.options[index]
    else -> ('A' + index).toString()
}

fun questionNumber(question: Question, index: Int): Int = question.number.takeIf { it > 0 } ?: index + 1

fun questionTypeTitle(type: String): String = when (type) {
    "listening" -> "听力选择"
    "cloze" -> "选词填空"
    "matching" -> "段落匹配"
    "careful" -> "仔细阅读"
    else -> type
}

fun questionModule(questionId: String, passages: List<Passage>): String = passages.firstOrNull { passage ->
    passage.questions.any { it.id == questionId }
}?.module?.name ?: "reading"
