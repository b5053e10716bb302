package cn.pribedor.study.ui

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.media3.session.MediaController
import cn.pribedor.study.core.ExamSection
import cn.pribedor.study.core.ExamState
import cn.pribedor.study.core.Module
import cn.pribedor.study.core.StudyEvent
import cn.pribedor.study.core.Subject
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import org.json.JSONObject

@Composable internal fun ExamScreenContent(
    actions: UiActions,
    id: String,
    initial: ExamState,
    sections: List<ExamSection>,
    progress: ExamProgress?,
    eventsForCounts: List<StudyEvent>,
    player: MediaController,
    onBack: () -> Unit
) {
    val graph = actions.graph
    var state by remember(id) { mutableStateOf(initial) }
    var nowState by remember(id,state.paused) { mutableLongStateOf(System.currentTimeMillis()) }
    var exitPrompt by remember { mutableStateOf(false) }
    var submitting by remember { mutableStateOf(false) }
    LaunchedEffect(id,state.paused) { while(!state.paused && !state.submitted) { delay(1_000); nowState = System.currentTimeMillis() } }
    fun timeLeft(at: Long = System.currentTimeMillis()) = state.remaining(at, graph.clockIdentity, SystemClock.elapsedRealtime())
    // Re-anchors deadlines measured on the elapsed clock to wall-clock time before the state is saved.
    fun canonical(updated: ExamState): ExamState {
        // Only deadlines taken from the current clock identity are re-anchored. A zero or negative
        // deadline, or one from another clock identity, is saved unchanged.
        if(updated.clockIdentity != graph.clockIdentity || updated.deadlineElapsed <= 0L) return updated
        val wallNow = System.currentTimeMillis()
        val elapsedNow = SystemClock.elapsedRealtime()
        val remaining = updated.remaining(wallNow, graph.clockIdentity, elapsedNow)
        // A paused practice exam stores the remaining time as a wall-clock deadline. Otherwise the
        // elapsed-clock deadline is shifted by the gap between the two clocks: with
        // deadlineElapsed 5_000_000, elapsedNow 3_000_000 and wallNow W, the deadline becomes W +
        // 2_000_000.
        val deadline = if(updated.paused && updated.mode != "strict") wallNow + remaining else updated.deadlineElapsed + wallNow - elapsedNow
        // deadlineElapsed minus totalMs is the start on the elapsed clock. With totalMs 7_500_000,
        // deadlineElapsed 9_000_000 and elapsedNow 4_000_000, the start is 1_500_000 and 2_500_000
        // ms have passed.
        val elapsedTotalAtSave = elapsedNow - (updated.deadlineElapsed - updated.totalMs)
        val elapsedSectionAtSave = elapsedNow - updated.sectionElapsedStart
        return updated.copy(
            deadlineElapsed = deadline,
            startedAt = if(updated.mode == "strict") wallNow - elapsedTotalAtSave else updated.startedAt,
            sectionStartedAt = if(updated.mode == "strict") wallNow - elapsedSectionAtSave else updated.sectionStartedAt
        )
    }
    fun persist(updated: ExamState) { val saved = canonical(updated); state=saved; actions.record("exam", id, saved.json()) }
    fun submit() {
        // The submitting flag blocks a second tap, or the timer, from submitting while a submit is
        // in progress. The finally block always clears it.
        if(!state.submitted && !submitting) {
            submitting=true
            actions.run {
                try {
                    val end = canonical(state.copy(paused=false, submitted=true))
                    val sectionObjectives=sections.flatMap { section -> graph.catalog.passages.firstOrNull { it.id==section.resourceId }?.questions.orEmpty() }
                    val attempts=sectionObjectives.map { question ->
                        val attemptId=UUID.nameUUIDFromBytes("$id:${question.id}".toByteArray()).toString()
                        // Elapsed time is clamped to 0..43_200_000 ms, which is 12 hours.
                        StudyEvent(attemptId,"answer",question.id,payload=JSONObject().put("correct",state.answers[question.id]==question.answer).put("selected",state.answers[question.id].orEmpty()).put("module","exam").put("elapsed_ms",(state.totalMs - timeLeft()).coerceIn(0L,43_200_000L)).put("attempt_id",id).put("mode",state.mode).toString())
                    }
                    val drafts=sections.mapNotNull { section -> graph.catalog.prompts.firstOrNull { it.id==section.resourceId } }.map { prompt ->
                        StudyEvent(type="draft",resourceId=prompt.id,payload=JSONObject().put("module",prompt.module.name).put("text",state.drafts[prompt.id].orEmpty()).put("prompt",prompt.text).put("started_at",state.startedAt).put("exam_id",id).toString())
                    }
                    // All answer, draft and exam events go in one append, with the exam event
                    // last.
                    actions.repo.append(attempts + drafts + StudyEvent(type="exam",resourceId=id,payload=end.json().toString()))
                    // The state is marked submitted only after the append returns. If the append
                    // throws, the exam stays open and can be submitted again.
                    state=end
                    endStrictAudio(player)
                    graph.syncSoon()
                } finally {
                    submitting=false
                }
            }
        }
    }
    fun nextSection() { if(state.sectionIndex < sections.lastIndex) persist(state.copy(sectionIndex=state.sectionIndex+1,sectionElapsedStart=state.elapsedTotal(SystemClock.elapsedRealtime(), graph.clockIdentity),sectionStartedAt=System.currentTimeMillis())) }
    // Strict mode never allows going back a section.
    fun previousSection() { if(state.sectionIndex > 0&&state.mode!="strict") persist(state.copy(sectionIndex=state.sectionIndex-1,sectionElapsedStart=state.elapsedTotal(SystemClock.elapsedRealtime(), graph.clockIdentity),sectionStartedAt=System.currentTimeMillis())) }
    // Only strict mode submits on its own when time runs out. Practice mode just stops waiting.
    LaunchedEffect(id, state.mode) { while(!state.submitted && timeLeft()>0) delay(1_000); if(state.mode=="strict") submit() }
    // In strict mode, back asks to submit instead of leaving. After submission the handler is off,
    // so back is left to the system.
    BackHandler(enabled=!state.submitted) { if(state.mode=="strict") exitPrompt=true else onBack() }
    Scaffold(Modifier.fillMaxSize(), topBar={ Row(Modifier.fillMaxWidth().padding(16.dp),Arrangement.SpaceBetween,Alignment.CenterVertically){ FilledTonalIconButton(onClick={ if(state.mode=="strict") exitPrompt=true else onBack() }){ Icon(Icons.Default.ArrowBack,"返回") }; Text(if(state.mode=="strict") "严格模拟" else "模式演练",style=MaterialTheme.typography.titleLarge); FilledTonalButton(onClick={ submit() }){ Text(if(state.mode=="strict") "提前交卷" else "交卷") } } }, bottomBar={ Row(Modifier.fillMaxWidth().navigationBarsPadding().padding(10.dp),Arrangement.Center,Alignment.CenterVertically){ if(state.mode!="strict") OutlinedButton({ previousSection() },enabled=state.sectionIndex>0){Text("上一题型")}; Spacer(Modifier.width(8.dp)); Button({ if(state.sectionIndex<sections.lastIndex) nextSection() else submit() }){ Text(if(state.sectionIndex<sections.lastIndex) "下一题型" else "确认交卷") } } }) { inset ->
        Column(Modifier.fillMaxSize().padding(inset).verticalScroll(rememberScrollState()).padding(16.dp),verticalArrangement=Arrangement.spacedBy(14.dp)) {
            val remaining=timeLeft(nowState); val minutes=remaining/60_000
            // Under 30 minutes the chip shows minutes and seconds, so 1_234_000 ms reads as 20:34.
            // From 30 minutes up it shows whole minutes only.
            AssistChip({},{ Text(if(minutes<30) "剩余 ${remaining/1_000/60}:${(remaining/1_000%60).toString().padStart(2,'0')}" else "预计 ${minutes} 分钟") },leadingIcon={ Icon(Icons.Default.Timer,null) },enabled=false)
            // Answer keys are blanked until submission, so cards cannot show them early.
            sections.forEachIndexed { offset,section -> val objective=graph.catalog.passages.firstOrNull{it.id==section.resourceId}.let{passage -> if(state.submitted) passage?.questions else passage?.questions?.map{q->q.copy(answer="")} }; val prompt=graph.catalog.prompts.firstOrNull{it.id==section.resourceId}; val currentPrompt=prompt
                when{
                    // Card actions run only for the current section. Cards for other sections
                    // ignore them.
                    objective!=null -> ObjectiveCard(section.resourceId,objective,state.answers,state.submitted,state.mode,state.activeSection==offset,{if(offset==state.sectionIndex) it() },{item,value->persist(state.copy(answers=state.answers+(item to value)))},player,actions.repo,actions.progressForSubject(Subject.ENGLISH))
                    // Drafts pass through the policy truncation before they are saved.
                    currentPrompt!=null && currentPrompt.module==Module.TRANSLATION -> NarrativeSectionCard(currentPrompt,state.drafts[currentPrompt.id].orEmpty(),state.submitted,state.mode,state.activeSection==offset,{if(offset==state.sectionIndex) it() },{persist(state.copy(drafts=state.drafts+(currentPrompt.id to (graph.policy.truncate(it)))))},actions::record,graph.policy,currentPrompt)
                    currentPrompt!=null -> WritingSectionCard(currentPrompt,state.drafts[currentPrompt.id].orEmpty(),state.submitted,state.mode,state.activeSection==offset,{if(offset==state.sectionIndex) it() },{persist(state.copy(drafts=state.drafts+(currentPrompt.id to (graph.policy.truncate(it)))))},actions::record,graph.policy,currentPrompt)
                }
            }
            if(state.submitted) { ExamResultPanel(state,progress,eventsForCounts,graph.policy,actions::exportReviewBundle) }
        }
    }
    if(exitPrompt&&state.mode=="strict") { AlertDialog(onDismissRequest={exitPrompt=false},icon={ Icon(Icons.Default.WarningAmber,null) },title={Text("确认提前交卷？")},text={Text("严格模拟已开始，退出时将保存已答内容并按当前作答成绩立即评分。")},confirmButton={TextButton({exitPrompt=false;submit()}){Text("交卷")}},dismissButton={TextButton({exitPrompt=false}){Text("继续作答")}}) }
}

@Composable private fun SectionPlan(title:String,count:Int,seconds:Int,requiresVoice:Boolean=false)=SectionPlan(title,count,seconds,requiresVoice,false)
/**
 * Seconds are shown as whole minutes, rounded down. A value of zero hides the time part.
 */
@Composable private fun SectionPlan(title:String,count:Int,seconds:Int,requiresVoice:Boolean,elapsed:Boolean){Surface(color=MaterialTheme.colorScheme.surfaceContainerLow,shape=MaterialTheme.shapes.medium){Column(Modifier.padding(14.dp),verticalArrangement=Arrangement.spacedBy(8.dp)){Text(title,fontWeight=FontWeight.Bold);Text("$count 题${if(seconds>0) " · ${if(elapsed) "累计 ${seconds/60} 分钟" else "建议 ${seconds/60} 分钟"}" else ""}");if(requiresVoice)Badge{Text("需系统语音识别")}} }}

/**
 * Reading questions weigh 1.8 and all others 0.7. 20 reading and 20 other questions give 36 + 14 =
 * 50.
 */
private fun ExamState.counts() = mapOf(
    "总题数" to sections.sumOf { it.count },
    "客观题满分" to sections.sumOf { section -> if (section.id.startsWith("reading-")) section.count*1.8 else section.count*0.7 }.roundToInt(),
    "写作翻译满分" to 100
)
private fun ExamState.elapsedTotal(now: Long,identity: Int)=(now-startedAt+if(identity==clockIdentity&&deadlineElapsed>0L) now-deadlineElapsed+totalMs else 0L).coerceAtLeast(0L)
/**
 * Aggregate section ids expand to fixed question counts. Any other id keeps its own count.
 */
private fun ExamSection.expandedQuestionCount():Int=when(id){
    "reading-total"->20
    "cloze-total"->20
    "translate-total"->5
    "writing-total"->1
    else->count
}
