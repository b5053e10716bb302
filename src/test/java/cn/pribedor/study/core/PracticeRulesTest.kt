/*
 * Unit tests for the plain practice helpers: how the review queue is ordered, which key an answer
 * option gets, and how reading marks are edited, stored in a note's JSON and read back.
 */
package cn.pribedor.study.core

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class PracticeRulesTest {
    /**
     * Builds a Question with the option texts A1, B1 and C1 and only the id and type varying;
     * every other field is fixed.
     */
    private fun question(id: String, type: String = "careful") = Question(id, type, "", listOf("A1", "B1", "C1"), "B", "", "p1", emptyList())

    @Test
    fun reviewQueueKeepsItsOrderOnceAndSkipsUnknownIds() {
        val questions = listOf(question("q1"), question("q2"), question("q3"))
        // q3 is queued twice and "gone" matches no question, so only the first q3 is kept, in
        // queue order, and the unknown id is dropped.
        assertEquals(listOf("q3", "q1"), orderedReviewQuestions(questions, listOf("q3", "gone", "q1", "q3")).map { it.id })
    }

    @Test
    fun answerKeysAreLettersExceptForMatching() {
        assertEquals("C", questionOptionKey(question("q1"), 2))
        // For index 2 an ordinary question yields the letter C, while a matching question yields
        // the option text C1.
        assertEquals("C1", questionOptionKey(question("q1", "matching"), 2))
    }

    @Test
    fun readingMarksSurviveTheNoteAndStayTiedToTheirText() {
        val text = "Many university libraries now keep one quiet hour."
        val underlined = editReadingMarks(emptyList(), text.length, 0, 25, "underline")
        // Clearing 10..15 inside the underline 0..25 splits it into 0..10 and 15..25.
        val marks = editReadingMarks(underlined, text.length, 10, 15, "clear")
        val note = readingNote(JSONObject().put("kept", 1), text, marks)
        // Parsing the note from its string form checks that the marks survive serialization.
        assertEquals(listOf(ReadingMark(0, 10, "underline"), ReadingMark(15, 25, "underline")), readingMarks(JSONObject(note.toString()), text))
        assertEquals(1, note.getInt("kept"))
        // The same note yields no marks once the passage text differs.
        assertEquals(emptyList<ReadingMark>(), readingMarks(note, "$text Changed."))
    }
}
