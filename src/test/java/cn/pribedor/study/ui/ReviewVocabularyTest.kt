/*
 * Drives the vocabulary, review and diagnostic screens of MainActivity through Compose test
 * actions, then checks both the visible text and the StudyEvent records in the repository. Each
 * test gets a new StandInServer and logs in to its address in setUp. Where a scenario needs
 * history, it seeds events with add before opening a screen. It taps nodes by visible text and
 * polls with waitUntil, because saves and screen updates land asynchronously. Pronunciation and
 * listening reach into Robolectric shadows, for TextToSpeech and for a bound ListeningService.
 */
package cn.pribedor.study.ui

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.pribedor.study.MainActivity
import cn.pribedor.study.StudyApplication
import cn.pribedor.study.TestHost
import cn.pribedor.study.core.StudyEvent
import cn.pribedor.study.core.latest
import cn.pribedor.study.login
import cn.pribedor.study.tab
import cn.pribedor.study.media.ListeningService
import cn.pribedor.study.stubs.StandInServer
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

/** Jobs 9, 10 and 11; each test logs in against a stand-in server of its own. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class ReviewVocabularyTest {
    /**
     * Launches MainActivity for every test. It serves both the Compose node queries and
     * activityRule.scenario, which the tests use for back presses.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * JUnit builds a new instance for each test method, so every test gets its own server and
     * address.
     */
    private val server = StandInServer()
    /**
     * The getter is re-evaluated on each use, so it reads the repository as it is at that moment.
     * It throws through !! if the graph holds none yet, which is why every helper that uses it
     * runs only after setUp.
     */
    private val repo get() = (rule.activity.application as StudyApplication).graph.repository.value!!

    @Before fun setUp() { TestHost.setUp(); rule.login(address = server.address) }
    @After fun tearDown() = server.close()

    /**
     * runBlocking holds the test thread until the suspend call returns. When called inside a
     * waitUntil lambda, each poll reads the stored events afresh.
     */
    private fun events() = runBlocking { repo.all() }
    /**
     * Returns the stored string for key, or null when no meta row exists.
     */
    private fun meta(key: String) = runBlocking { repo.dao.getMeta(key)?.value }
    /**
     * Matches by substring, so "本范围 9 词" also matches a longer status line. fetchSemanticsNodes
     * returns an empty list on no match instead of failing, which makes this usable as a polling
     * condition.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * waitUntil throws a timeout exception if the text has not appeared within 10 seconds.
     */
    private fun waitShown(text: String) = rule.waitUntil(10_000) { shown(text) }
    /**
     * The wait accepts a substring, but with part false the click needs a node whose whole text
     * equals text. Calls pass true where only part of a button label is given. The first match is
     * scrolled into view before the click.
     */
    private fun tap(text: String, part: Boolean = false) { waitShown(text); rule.onAllNodesWithText(text, part)[0].performScrollTo().performClick() }
    /**
     * Polls the whole event list until any event satisfies match.
     */
    private fun waitFor(match: (StudyEvent) -> Boolean) = rule.waitUntil(10_000) { events().any(match) }
    /**
     * Writes an event with an explicit occurredAt so that tests can backdate history. For example,
     * now - 3 * 86_400_000L is exactly three days earlier. The payload is stored as a JSON string.
     */
    private fun add(kind: String, id: String, at: Long, payload: JSONObject) =
        runBlocking { repo.append(listOf(StudyEvent(kind = kind, entityId = id, occurredAt = at, payload = payload.toString()))) }

    /**
     * Tab index 1 holds the entry "单词". The screen counts as open once its heading "词汇学习" appears.
     */
    private fun openVocabulary() { rule.tab(1); tap("单词"); waitShown("词汇学习") }

    @Test fun vocabularyScopesModesGradingBookmarkAndPronunciation() {
        openVocabulary()
        // The starting scope holds 5 words with 20 new words allowed. After "完整词库" is chosen, the
        // scope widens to 9 words.
        waitShown("今日可学新词 20 · 本范围 5 词")
        tap("完整词库")
        waitShown("本范围 9 词")
        tap("加入生词本")
        // The first card is w-abandon, and the bookmark event must carry active = true.
        waitFor { it.kind == "bookmark" && it.entityId == "w-abandon" && it.json().getBoolean("active") }
        waitShown("移出生词本")
        tap("拼写填空")
        // Spelling mode shows the first letter, then one underscore per remaining letter, plus the
        // length: "abandon" is a + 6 underscores = 7 letters.
        waitShown("a______ · 7 字母")
        tap("英译中")
        tap("放弃；抛弃", true)
        waitShown("回答正确")
        tap("记得", true)
        // The rating 3 chosen through "记得" and the mode's label are both stored in the review
        // payload.
        waitFor { it.kind == "vocab_review" && it.entityId == "w-abandon" && it.json().run { getInt("rating") == 3 && getString("mode") == "英译中" } }
        // A matching answer event is also required, with correct = true and module "vocabulary".
        waitFor { it.kind == "answer" && it.entityId == "w-abandon" && it.json().run { getBoolean("correct") && getString("module") == "vocabulary" } }
        // A first review of a new word uses one of the day's new-word allowance: 20 − 1 = 19.
        waitShown("今日可学新词 19")
        // Pronunciation needs the engine (initialised by the host) and an offline voice of the accent.
        tap("发音")
        // The engine has not reported initialisation yet, so the screen shows that the system
        // voice is not ready.
        waitShown("系统语音尚未就绪")
        // Takes the TextToSpeech instance the app created last, then fires its stored init
        // listener with SUCCESS by hand.
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        // The fifth argument, false, marks the voice as not needing a network connection, so it
        // counts as an offline US voice.
        ShadowTextToSpeech.addVoice(Voice("en-us-local", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        tap("发音")
        // The spoken word is "accumulate", because the graded abandon card has been replaced by
        // the next word.
        rule.waitUntil(5_000) { shadowOf(tts).spokenTextList == listOf("accumulate") }
        tap("英音")
        tap("发音")
        // Only a US voice is registered, so after switching to the British accent, pronunciation
        // reports that no offline voice pack is installed.
        waitShown("本机未安装该口音的离线语音包")
    }

    @Test fun newWordAllowanceCountsOnlyWordsFirstReviewedToday() {
        val now = System.currentTimeMillis()
        // A goal of 2 new words per day sets the allowance checked below.
        add("goal", "personal", now, JSONObject().put("new_words", 2))
        // An older word reviewed again today does not use up the allowance; a word first seen today does.
        add("vocab_review", "w-abandon", now - 3 * 86_400_000L, JSONObject().put("rating", 3))
        add("vocab_review", "w-abandon", now - 1000, JSONObject().put("rating", 3))
        // Only accumulate is first reviewed today, so the allowance is 2 − 1 = 1. Abandon was
        // first seen three days ago, so its repeat review today does not count.
        add("vocab_review", "w-accumulate", now - 1000, JSONObject().put("rating", 3))
        openVocabulary()
        // Due is 0 because abandon was reviewed a second ago.
        waitShown("到期 0 · 今日可学新词 1 · 本范围 5 词")
        tap("显示答案")
        tap("简单", true)
        waitShown("当前到期复习和今日新词已完成")
        // Exactly one review of w-consistent is stored, because the single remaining new word was
        // graded once and nothing else was offered afterwards.
        assertEquals(1, events().count { it.kind == "vocab_review" && it.entityId == "w-consistent" })
    }

    @Test fun cardOnScreenStaysWhileAnotherWordFallsDue() {
        openVocabulary()
        waitShown("到期 0")
        // A review arriving for another word makes it due while abandon is on screen.
        add("vocab_review", "w-evaluate", System.currentTimeMillis() - 2 * 86_400_000L, JSONObject().put("rating", 1))
        waitShown("到期 1")
        tap("显示答案")
        tap("记得", true)
        waitFor { it.kind == "vocab_review" && it.entityId == "w-abandon" }
        // Evaluate still has only its seeded review, which proves the grade went to the card that
        // was on screen.
        assertEquals(1, events().count { it.kind == "vocab_review" && it.entityId == "w-evaluate" })
    }

    @Test fun reviewFiltersQueuesPracticeAndWorksOffVocabularyMistakes() {
        val hourAgo = System.currentTimeMillis() - 3_600_000
        // Seeds one wrong reading answer and one wrong listening answer, both an hour old, so both
        // are due as mistakes.
        listOf("reading-001-q1" to "reading", "listening-001-q1" to "listening").forEach { (id, module) ->
            add("answer", id, hourAgo, JSONObject().put("module", module).put("correct", false))
        }
        // A wrong word checked on the vocabulary screen becomes a vocabulary mistake, due in 10 minutes.
        openVocabulary()
        tap("中译英")
        rule.onNode(hasSetTextAction()).performTextReplacement("abundant")
        tap("核对")
        waitShown("需要再巩固")
        tap("困难", true)
        // The wrong attempt is stored as an answer with correct = false and the typed word in
        // "selected".
        waitFor { it.kind == "answer" && it.entityId == "w-abandon" && it.json().run { !getBoolean("correct") && getString("selected") == "abundant" } }
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.tab(2)
        // Two mistakes are due: the two seeded answers. The new vocabulary mistake is not due for
        // another 10 minutes.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("到期错题") and hasText("2")).fetchSemanticsNodes().isNotEmpty() }
        tap("阅读")
        // The reading filter shows the reading question and hides the listening one.
        rule.waitUntil(5_000) { shown("Why did the quiet hour begin?") && !shown("Where can students borrow") }
        tap("全选")
        waitShown("已选 1 道")
        tap("练习已选")
        waitShown("错题练习")
        // Practising the selection stores the selected ids in meta "review_queue" as a JSON array.
        assertEquals("[\"reading-001-q1\"]", meta("review_queue"))
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        tap("阅读")
        tap("练习相似题", true)
        waitShown("错题练习")
        // Similar practice queues reading-001-q2 and leaves out the question it was started from.
        assertTrue(meta("review_queue")!!.run { contains("reading-001-q2") && !contains("reading-001-q1") })
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        tap("全部错题")
        tap("词汇")
        tap("强化这 1 个词汇错题")
        waitShown("正在强化指定词汇：剩余 1 个")
        // The vocabulary mistake queue is stored separately, under "review_vocab_queue".
        assertEquals("[\"w-abandon\"]", meta("review_vocab_queue"))
        tap("显示答案")
        tap("忘记", true)
        // Grading the word "忘记" empties the queue and removes the reinforcement banner.
        rule.waitUntil(10_000) { meta("review_vocab_queue") == "[]" && !shown("正在强化指定词汇") }
        waitFor { it.kind == "vocab_review" && it.entityId == "w-abandon" && it.json().getInt("rating") == 1 }
    }

    /** Opens the diagnostic and answers up to its listening item. */
    private fun diagnosticToListening() {
        // Answers the first two words with their meanings, gives abandon's meaning for consistent,
        // then picks a reading option.
        tap("水平诊断")
        tap("放弃；抛弃")
        tap("积累；积聚")
        waitShown("consistent 的含义是？")
        tap("放弃；抛弃")
        tap("Librarians wanted to punish noisy students.")
    }

    @Test fun diagnosticPlaysListeningThroughTheServiceAndRecordsWeakAreas() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Builds the service directly so the test holds the instance and can inspect its sessions.
        val service = Robolectric.buildService(ListeningService::class.java).create().get()
        val component = ComponentName(app, ListeningService::class.java)
        // Makes bindService for this component return the binder the service hands out for the
        // media session interface.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)))
        try {
            rule.tab(3)
            diagnosticToListening()
            tap("播放听力")
            // Each poll idles the main looper for 100 ms so that the player can advance. The test
            // then waits until the single session's current item points at listening-001.wav.
            rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); service.sessions.single().player.currentMediaItem?.localConfiguration?.uri.toString().endsWith("listening-001.wav") }
            // The Compose test dispatcher resumes the final save on Room's thread, where a connected
            // MediaController refuses calls: the diagnostic is finished again without the service.
            rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // From here on, binding to the service is refused, so the second pass runs without it.
            shadowOf(app).declareComponentUnbindable(component)
        } finally {
            // The service is destroyed even when the block above fails.
            service.onDestroy()
        }
        diagnosticToListening()
        tap("At the library gate.")
        waitShown("诊断已保存")
        // Two of three words is not a weak vocabulary; the wrong reading answer is the one weak area.
        assertEquals("[\"reading\"]", events().single { it.kind == "diagnostic" }.json().getJSONArray("weak").toString())
        assertEquals("[\"reading\"]", events().latest("goal").getValue("personal").json().getJSONArray("weak").toString())
    }
}
