/*
 * Builds the review screen and a short level diagnostic as Compose UI driven by the study event
 * log. ReviewScreen derives mistake records and FSRS card states from the events. It counts what
 * is due now and over the next seven days, then filters mistakes or bookmarks by the chosen chips.
 * It hands lists of question ids to practice, which stores them under the "review_queue" meta key
 * and then navigates to the review practice route. DiagnosticScreen steps through up to three core
 * words, then one reading and one listening question, and records the collected results when the
 * last step is answered.
 */
package cn.pribedor.study.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.common.MediaItem
import cn.pribedor.study.StudyGraph
import cn.pribedor.study.core.Fsrs
import cn.pribedor.study.core.Mistakes
import cn.pribedor.study.core.Module
import cn.pribedor.study.core.StudyEvent
import cn.pribedor.study.core.latest
import cn.pribedor.study.core.localDate
import cn.pribedor.study.data.MetaRow
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import kotlin.random.Random

@Composable
fun ReviewScreen(graph: StudyGraph, events: List<StudyEvent>, actions: UiActions, navigate: (String) -> Unit) {
    // Filters are kept as display strings in saveable state so they survive configuration changes;
    // module holds a key of labels rather than its display text.
    var module by rememberSaveable { mutableStateOf("全部") }
    var state by rememberSaveable { mutableStateOf("到期错题") }
    var year by rememberSaveable { mutableStateOf("全部年份") }
    var minimum by rememberSaveable { mutableStateOf("全部次数") }
    // The selection is one "|"-joined string of question ids so it can be saved as a plain String;
    // an empty string splits into a single blank entry that is then dropped, giving an empty set.
    var selected by rememberSaveable { mutableStateOf("") }
    // Both derivations walk the whole event list, so they are remembered per events instance and
    // recomputed only when a new list arrives.
    val mistakes = remember(events) { Mistakes.derive(events) }
    val cards = remember(events) { Fsrs.replay(events) }
    // Keeps only ids whose entry from latest("bookmark") has active set to true.
    val bookmarks = events.latest("bookmark").filter { it.value.json().optBoolean("active") }.keys
    val catalog = graph.catalog
    val questions = catalog.questions
    val questionMap = questions.associateBy { it.id }
    val selectedItems = selected.split('|').filter { it.isNotBlank() }.toSet()
    // Date and time are read once per composition, so every due comparison below uses the same
    // instant.
    val date = LocalDate.now()
    val time = System.currentTimeMillis()
    // linkedMapOf keeps insertion order, which fixes the chip order; the reverse lookup from label
    // to key relies on every label being unique.
    val labels = linkedMapOf(
        "全部" to "全部模块",
        "vocabulary" to "词汇",
        "listening" to "听力",
        "reading" to "阅读",
        "exam" to "模拟考试",
    )
    ScreenBody {
        Title("复习", "把到期内容练扎实，让掌握更持久。")
        // Due counts use due <= time, so items overdue from earlier days are included; the third
        // count takes only vocab_review events whose local date is today.
        ReviewOverview(
            cards.values.count { it.due <= time },
            mistakes.count { it.due <= time },
            events.count { it.kind == "vocab_review" && it.occurredAt.localDate() == date },
            cards.values.count { it.mastered },
        ) { navigate("vocabulary") }
        Section("7 天复习安排")
        // Offsets 0..6 give today plus six days; each column counts exact due dates, so items
        // overdue from before today fall in no column.
        ReviewSchedule(
            (0..6).map { offset ->
                val day = date.plusDays(offset.toLong())
                ReviewDay(
                    day,
                    cards.values.count { it.due.localDate() == day },
                    mistakes.count { it.due.localDate() == day },
                )
            },
            date,
        )
        Hint("词：到期单词 · 题：到期错题。按本地算法安排，不调用 AI；历史逾期内容见上方总数。")
        Section("错题与收藏")
        StudyPanel {
            Choices(listOf("到期错题", "全部错题", "已掌握", "收藏题目"), state) { state = it }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Hint("模块")
            Choices(labels.values.toList(), labels.getValue(module)) { label ->
                module = labels.entries.first { it.value == label }.key
            }
            Hint("年份与错误次数")
            val years = listOf("全部年份") + catalog.passages.map { it.year }.distinct()
            Choices(years, year) { year = it }
            Choices(listOf("全部次数", "错2次以上", "错3次以上"), minimum) { minimum = it }
        }
        // Any minimum other than the two named values means at least 3 errors; "全部错题" reaches the
        // else branch and keeps everything. For example, a mistake with 2 errors and a streak of 3
        // passes "已掌握" with "错2次以上" but fails with "错3次以上".
        val filtered = mistakes.filter {
            (module == "全部" || it.module == module) &&
                (minimum == "全部次数" || it.errors >= if (minimum == "错2次以上") 2 else 3) &&
                when (state) {
                    "到期错题" -> it.due <= time
                    "已掌握" -> it.correctStreak >= 3
                    else -> true
                }
        }
        // In bookmark mode the mistake filters are not applied; only bookmarked ids that exist
        // among the catalog questions remain.
        val matchedIds = if (state == "收藏题目") {
            bookmarks.filter { it in questionMap }
        } else {
            filtered.map { it.questionId }
        }
        val wordMap = catalog.words.associateBy { it.id }
        // Matched ids that are word ids get their own list, and their button queues all of them
        // for vocabulary practice.
        val vocabularyIds = matchedIds.filter { it in wordMap }
        if (vocabularyIds.isNotEmpty()) {
            TextButton({ actions.run { saveVocabularyQueue(actions, vocabularyIds, navigate) } }) {
                Text("强化这 ${vocabularyIds.size} 个词汇错题")
            }
            // Only the first 50 word rows are drawn, while the button above still queues every
            // matching word.
            vocabularyIds.take(50).forEach { id ->
                MenuRow(
                    wordMap.getValue(id).word,
                    "词汇错题 · 查看释义并进行 FSRS 反馈",
                ) { actions.run { saveWordQueue(actions, id, navigate) } }
            }
        }
        // With a year chosen, an id stays only if some passage of that year contains it, so
        // questions that belong to no passage drop out.
        val selectable = matchedIds.filter {
            it in questionMap && (
                year == "全部年份" || catalog.passages.any { p -> p.year == year && p.questions.any { q -> q.id == it } }
            )
        }
        // The empty state shows only when both the word list and the question list are empty.
        if (selectable.isEmpty() && vocabularyIds.isEmpty()) {
            EmptyState(
                if (state == "收藏题目") "暂无符合条件的收藏" else "暂无符合条件的错题",
                "可调整筛选或继续学习。已删除资源的错题历史仍保留，重新下载后可继续复习。",
            )
        }
        if (selectable.isNotEmpty()) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Text("${selectable.size} 道题目", style = MaterialTheme.typography.titleSmall)
                Hint("已选 ${selectedItems.size} 道")
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The selection is not cleared when filters change, so selectedItems can hold ids
                // that are not shown; "练习已选" practices those too.
                TextButton({ selected = selectable.joinToString("|") }, Modifier.heightIn(min = 48.dp)) { Text("全选") }
                TextButton(
                    { practice(actions, navigate, selectable.shuffled()) },
                    Modifier.heightIn(min = 48.dp),
                ) { Text("随机练习") }
                TextButton(
                    { if (selectedItems.isNotEmpty()) { practice(actions, navigate, selectedItems.toList()) } },
                    Modifier.heightIn(min = 48.dp),
                    enabled = selectedItems.isNotEmpty(),
                ) { Text("练习已选") }
            }
            selectable.forEach { id ->
                val question = questionMap.getValue(id)
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.Top) {
                    Checkbox(
                        selectedItems.contains(id),
                        {
                            // Set addition or removal, then rejoin; adding an id that is already
                            // present leaves the string unchanged.
                            selected = (if (it) selectedItems + id else selectedItems - id)
                                .joinToString("|")
                        },
                    )
                    Column(Modifier.weight(1f)) {
                        Text(question.stem, style = MaterialTheme.typography.bodyLarge)
                        // A linear search per row; bookmarked questions without a mistake record
                        // simply show no error line.
                        val mistake = mistakes.firstOrNull { it.questionId == id }
                        if (mistake != null) {
                            Hint("错误 ${mistake.errors} 次 · 连续答对 ${mistake.correctStreak} · 到期 ${mistake.due.localDate()}")
                        }
                        // The cause comes from the note payload for this id; a missing note or
                        // field yields an empty string, and no hint is shown.
                        val note = events.latest("note")[id]?.json()?.optString("cause").orEmpty()
                        if (note.isNotBlank()) Hint("自选错因：$note")
                        TextButton({ practice(actions, navigate, listOf(id)) }) { Text("练习") }
                        // Similar questions share this question's type and at least one tag; the
                        // first three in catalog order are taken.
                        val similar = catalog.questions.filter {
                            it.id != id && it.type == question.type && it.tags.any(question.tags::contains)
                        }.take(3)
                        if (similar.isNotEmpty()) TextButton({ practice(actions, navigate, similar.map { it.id }) }) { Text("练习相似题（${similar.size}）") }
                    }
                }
                HorizontalDivider()
            }
        }
        Section("需要强化的题型")
        // Groups use the question type, falling back to the mistake's module when the id is not a
        // catalog question, such as a word. Groups are sorted by number of mistakes, while each
        // row shows the summed error count.
        val types = mistakes.groupBy { mistake -> questionMap[mistake.questionId]?.type ?: mistake.module }
            .entries.sortedByDescending { it.value.size }
        if (types.isEmpty()) {
            EmptyState("还没有薄弱题型", "完成练习后，会根据真实错题记录整理需要强化的方向。")
        }
        types.take(5).forEach { (type, items) ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Module keys get their label; any other type is shown as the raw string.
                Text(labels[type] ?: type, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                Text(
                    "${items.sumOf { it.errors }} 次错误",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

@Composable
fun DiagnosticScreen(graph: StudyGraph, events: List<StudyEvent>, actions: UiActions) {
    var step by rememberSaveable { mutableIntStateOf(0) }
    // A JSON object string mapping each step index, as a string, to whether that answer was
    // correct.
    var answers by rememberSaveable { mutableStateOf("{}") }
    var complete by rememberSaveable { mutableStateOf(false) }
    // remember has no keys, so the chosen words stay fixed while this composable lives; with fewer
    // than three core words, total shrinks accordingly.
    val vocabulary = remember { graph.catalog.words.filter { it.tags.contains("core") }.take(3) }
    // Needs at least one reading and one listening passage in the catalog, since first throws when
    // none matches.
    val reading = graph.catalog.passages.first { it.module == Module.reading }
    val listening = graph.catalog.passages.first { it.module == Module.listening }
    // With 3 words, total is 5: steps 0–2 are words, step 3 is reading and step 4 is listening.
    val total = vocabulary.size + 2
    val player = rememberMediaController()
    ScreenBody {
        Title("简短水平诊断", "可直接返回并开始学习。样本诊断仅校准薄弱项，不输出官方六级估分。")
        // Returning from the ScreenBody lambda skips the question UI; the restart button clears
        // all three saved states.
        if (complete) {
            Text("诊断已保存，计划将依据本次表现和后续真实作答逐步校准。")
            TextButton(
                { step = 0; answers = "{}"; complete = false },
            ) { Text("重新开始") }
            return@ScreenBody
        }
        Text("${step + 1} / $total")
        // The reading item follows the vocabulary items; the listening item comes last.
        val question = (if (step == vocabulary.size) reading.questions else listening.questions).first()
        vocabulary.getOrNull(step)?.let { word ->
            Text("${word.word} 的含义是？", style = MaterialTheme.typography.titleLarge)
            // Distractors are the first three other words in catalog order. Seeding by the id's
            // hash gives the same option order for a word every time.
            val options = remember(word.id) { (listOf(word) + graph.catalog.words.filter { it.id != word.id }.take(3)).shuffled(Random(word.id.hashCode())) }
            options.forEach { option ->
                OutlinedButton({
                    // The JSON is reparsed and rewritten on each tap; put overwrites any earlier
                    // value for the same step.
                    answers = JSONObject(answers).put(step.toString(), option.id == word.id).toString()
                    step++
                }, Modifier.fillMaxWidth()) { Text(option.meaning.lineSequence().first()) }
            }
        } ?: run {
            if (step == vocabulary.size) {
                Text(reading.paragraphs.first().text)
            } else {
                // Playback starts only if the catalog resolves a URI and a controller exists; each
                // tap sets the item again and restarts preparation.
                TextButton({ graph.catalog.audioUri(listening.audio)?.let { player?.setMediaItem(MediaItem.fromUri(it)); player?.prepare(); player?.play() } }) { Text("播放听力") }
            }
            Text(question.stem)
            question.options.forEachIndexed { index, option ->
                OutlinedButton({
                    // The option letter comes from the index, so index 0 gives "A" and index 2
                    // gives "C", compared with question.answer.
                    answers = JSONObject(answers).put(step.toString(), ('A' + index).toString() == question.answer).toString()
                    // On the last step, answers already includes the answer just written before
                    // recordDiagnostic reads it.
                    if (step < total - 1) step++ else actions.run { recordDiagnostic(vocabulary, actions, events, player, mutableStateOf(answers), mutableStateOf(false)); complete = true }
                }, Modifier.fillMaxWidth()) { Text(option) }
            }
        }
    }
}

/**
 * The id list is written before navigating, so the review practice route is entered after the
 * queue is stored.
 */
private fun practice(actions: UiActions, navigate: (String) -> Unit, ids: List<String>) {
    actions.run {
        // JSONArray keeps list order, so a shuffled or selected order is stored as given.
        actions.repo.dao.putMeta(MetaRow("review_queue", JSONArray(ids).toString()))
        navigate("practice/review")
    }
}

/**
 * All four metrics share one click handler; ReviewScreen passes navigation to the vocabulary
 * route.
 */
@Composable
fun ReviewOverview(dueWords: Int, dueMistakes: Int, reviewedToday: Int, mastered: Int, onClick: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Metric("到期单词", "$dueWords", Modifier.weight(1f), onClick)
            Metric("到期错题", "$dueMistakes", Modifier.weight(1f), onClick)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Metric("今日已复习", "$reviewedToday", Modifier.weight(1f), onClick)
            Metric("已掌握单词", "$mastered", Modifier.weight(1f), onClick)
        }
    }
}

@Composable
fun ReviewSchedule(days: List<ReviewDay>, today: LocalDate) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        days.forEach { day ->
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                // Today is labelled separately; other days show month/day without a year, which is
                // enough for a seven-day span.
                Text(
                    if (day.date == today) "今天" else "${day.date.monthValue}/${day.date.dayOfMonth}",
                    color = if (day.date == today) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
                Text("词 ${day.words}", style = MaterialTheme.typography.bodySmall)
                Text("题 ${day.mistakes}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
