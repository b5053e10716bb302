/*
 * Keeps underline and highlight ranges over a text in a canonical form and converts them to and
 * from a JSON note. normalizeReadingMarks clamps, filters and merges marks. editReadingMarks,
 * readingMarks and readingNote all pass their output through it, so every returned list is sorted
 * with no overlapping same-kind marks. readingMarks trusts a stored note only when its text
 * matches. readingNote writes marks back while keeping the previous note's other keys.
 */
package cn.pribedor.study.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * Only these kinds survive normalization; any other kind string is dropped.
 */
private val readingMarkKinds = setOf("underline", "highlight")

fun normalizeReadingMarks(marks: List<ReadingMark>, length: Int): List<ReadingMark> {
    val valid = marks.mapNotNull { mark ->
        val start = mark.start.coerceIn(0, length.coerceAtLeast(0))
        val end = mark.end.coerceIn(0, length.coerceAtLeast(0))
        // Empty or reversed ranges and unknown kinds are discarded here.
        if (mark.kind in readingMarkKinds && start < end) mark.copy(start = start, end = end) else null
    }
    return readingMarkKinds.flatMap { kind ->
        valid
            .filter { it.kind == kind }
            .sortedBy { it.start }
            // Merge overlapping or touching marks of the same kind
            .fold(mutableListOf<ReadingMark>()) { result, mark ->
                val last = result.lastOrNull()
                // Touching counts as overlap, so underline [0,5) and [5,8) become [0,8).
                if (last != null && mark.start <= last.end) result[result.lastIndex] = last.copy(end = maxOf(last.end, mark.end))
                else result.add(mark)
                result
            }
    }.sortedWith(compareBy(ReadingMark::start, ReadingMark::end, ReadingMark::kind))
}

fun editReadingMarks(
    marks: List<ReadingMark>,
    length: Int,
    selectionStart: Int,
    selectionEnd: Int,
    kind: String
): List<ReadingMark> {
    val existing = normalizeReadingMarks(marks, length)
    val start = minOf(selectionStart, selectionEnd).coerceIn(0, length.coerceAtLeast(0))
    val end = maxOf(selectionStart, selectionEnd).coerceIn(0, length.coerceAtLeast(0))
    // An empty selection or an unknown kind leaves the marks unchanged.
    if (start == end || kind !in readingMarkKinds + "clear") return existing
    if (kind != "clear") return normalizeReadingMarks(existing + ReadingMark(start, end, kind), length)

    // Cut the selected range out of every mark it overlaps
    return normalizeReadingMarks(buildList {
        for (mark in existing) {
            // Marks fully outside the selection are kept untouched.
            if (mark.end <= start || mark.start >= end) {
                add(mark)
                continue
            }
            // Clearing [4,6) from [2,10) keeps the left piece [2,4) here and the right piece
            // [6,10) below.
            if (mark.start < start) add(mark.copy(end = start))
            if (mark.end > end) add(mark.copy(start = end))
        }
    }, length)
}

fun readingMarks(note: JSONObject?, text: String): List<ReadingMark> {
    // A note without a text key matches by default; a different stored text yields no marks.
    if (note == null || note.optString("text", text) != text) return emptyList()
    // With no annotations array, highlight true becomes one highlight over the whole text.
    val array = note.optJSONArray("annotations") ?: return if (note.optBoolean("highlight")) {
        normalizeReadingMarks(listOf(ReadingMark(0, text.length, "highlight")), text.length)
    } else {
        emptyList()
    }
    return normalizeReadingMarks(buildList {
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            // A missing start or end defaults to -1, clamps to 0 and is then dropped as empty.
            add(ReadingMark(item.optInt("start", -1), item.optInt("end", -1), item.optString("kind")))
        }
    }, text.length)
}

fun readingNote(previous: JSONObject?, text: String, marks: List<ReadingMark>): JSONObject {
    val array = normalizeReadingMarks(marks, text.length).map {
        JSONObject().put("start", it.start).put("end", it.end).put("kind", it.kind)
    }
    // Parsing a copy leaves previous unmodified, and highlight is cleared because the marks now
    // live in annotations.
    return JSONObject(previous?.toString() ?: "{}")
        .put("text", text)
        .put("highlight", false)
        .put("annotations", JSONArray(array))
}
