/*
 * Shows one vocabulary word at a time and records how well the learner knew it. Card states come
 * from replaying the event list through Fsrs. Catalog words are filtered by the chosen scope and
 * ordered into a queue of due and new words, unless a forced queue read from meta overrides it.
 * The learner answers in one of six modes, then grades the word with one of four buttons. Grading
 * launches saveVocabularyAnswer with the screen's saveable state holders, and the next composition
 * picks the new current word from the changed events and meta.
 */
package cn.pribedor.study.ui

import android.speech.tts.TextToSpeech
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cn.pribedor.study.StudyGraph
import cn.pribedor.study.core.Fsrs
import cn.pribedor.study.core.StudyEvent
import cn.pribedor.study.core.Word
import cn.pribedor.study.core.latest
import cn.pribedor.study.core.localDate
import cn.pribedor.study.core.ordered
import cn.pribedor.study.data.MetaRow
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.util.Locale
import kotlin.random.Random

@OptIn(
    ExperimentalAnimationApi::class,
    ExperimentalLayoutApi::class
)
@Composable
fun VocabularyScreen(graph: StudyGraph,events:List<StudyEvent>,meta:Map<String,String>,actions: UiActions){
    // The scope is restored from the "word_scope" meta value and falls back to the core scope.
    var scope by rememberSaveable{mutableStateOf(meta["word_scope"]?:"核心高频")}
    // The forced queue is parsed from a JSON array of word ids and kept only while the raw meta
    // string stays the same. A new meta value replaces it, including any change written through
    // forcedState.
    val forcedState=remember(meta["review_vocab_queue"]){mutableStateOf(meta["review_vocab_queue"]?.let{raw ->
        val a= org.json.JSONArray(raw); List(a.length()){a.getString(it)}
    } ?: emptyList<String>())};val forced by forcedState
    // These holders are kept as objects rather than plain values so they can be passed to
    // saveVocabularyAnswer, which runs in a coroutine outside composition.
    val modeState=rememberSaveable{mutableStateOf("卡片识记")};var mode by modeState
    var pronunciation by rememberSaveable{mutableStateOf("美音")}
    val currentIdState=rememberSaveable{mutableStateOf("")};var currentId by currentIdState
    val revealedState=rememberSaveable{mutableStateOf(false)};var revealed by revealedState
    val inputState=rememberSaveable{mutableStateOf("")};var input by inputState
    val resultState=rememberSaveable{mutableStateOf<Boolean?>(null)};var result by resultState
    // This uses remember rather than rememberSaveable, so saving returns to false when the screen
    // is recreated.
    val savingState=remember{mutableStateOf(false)};var saving by savingState
    val context=LocalContext.current
    var ttsReady by remember{mutableStateOf(false)}
    // The engine is created once for the screen. Its init callback sets ttsReady asynchronously,
    // so speak must check readiness first.
    val tts=remember{TextToSpeech(context){status->ttsReady=status==TextToSpeech.SUCCESS}}
    DisposableEffect(tts){onDispose{tts.stop();tts.shutdown()}}
    // Replaying all events is repeated only when a different events list instance arrives.
    val cards=remember(events){Fsrs.replay(events)}
    // A word is in the personal list only if its latest bookmark event has active set to true.
    val personal=events.latest("bookmark").filterValues{it.json().optBoolean("active")}.keys
    // This counts words whose first vocab_review event in the ordered list falls today. A word
    // first reviewed yesterday and again today counts 0, while a word first reviewed today counts
    // 1.
    val learnedToday=events.ordered().filter{it.kind=="vocab_review"}.groupBy{it.entityId}.values.count{it.first().occurredAt.localDate()==LocalDate.now()}
    // Any latest bookmark with a non-blank context counts here, even one whose active flag is
    // false.
    val linked=events.latest("bookmark").values.filter{it.json().optString("context").isNotBlank()}.map{it.entityId}.toSet()
    // Any scope not named below, such as 完整词库, keeps the whole catalog.
    val words=remember(scope,personal,linked){
        graph.catalog.words.filter{w->when(scope){
            "个人生词"->w.id in personal
            "核心高频"->"core" in w.tags
            "题目语境"->w.id in linked
            else->true
        }}
    }
    // Only words with a card whose due time has passed are included, earliest due first. Words
    // without a card are left out.
    val due=words.filter{cards[it.id]?.due?.let{d->d<=System.currentTimeMillis()}==true}.sortedBy{cards[it.id]?.due}
    // For example, a goal of 20 new words with 7 already learned gives 13, and 25 already learned
    // gives 0.
    val newLimit=(goal(events).newWords-learnedToday).coerceAtLeast(0)
    // New words are in-scope words with no card yet, taken in catalog order up to the limit.
    val newWords=words.filter{it.id!in cards}.take(newLimit)
    // A forced queue ignores scope and priority, keeps its own order and drops ids missing from
    // the catalog. Otherwise the goal's priority decides the order, and sorting by difficulty only
    // reorders due words.
    val candidates=if(forced.isNotEmpty()) forced.mapNotNull{id->graph.catalog.words.firstOrNull{it.id==id}} else when(goal(events).reviewPriority){
        "新词优先"->newWords+due
        "困难优先"->due.sortedByDescending{cards[it.id]?.difficulty?:0.0}+newWords
        else->due+newWords
    }
    // A remembered word is kept only while it is still a candidate of the current scope, so a
    // graded word leaves once its review is recorded. Otherwise, or when currentId is empty, the
    // first candidate is shown, and kept in currentId until it is graded or the scope changes.
    val current=graph.catalog.words.firstOrNull{it.id==currentId&&it in candidates}?:candidates.firstOrNull()
    // Runs after each successful composition, so the chosen word survives recomposition and
    // recreation.
    SideEffect{current?.let{currentId=it.id}}
    // Runs on first composition and on every scope change. It clears the current word and answer
    // state, then persists the scope.
    LaunchedEffect(scope){currentId="";revealed=false;input="";result=null;actions.repo.dao.putMeta(MetaRow("word_scope",scope))}
    ScreenBody{
        Title("词汇学习","到期 ${due.size} · 今日可学新词 $newLimit · 本范围 ${words.size} 词")
        if(forced.isNotEmpty())Hint("正在强化指定词汇：剩余 ${forced.size} 个")
        Choices(listOf("核心高频","完整词库","题目语境","个人生词"),scope){scope=it}
        Choices(listOf("卡片识记","英译中","中译英","拼写填空","听音辨词","语境理解"),mode){mode=it;revealed=false;input="";result=null}
        Choices(listOf("美音","英音"),pronunciation){pronunciation=it}
        if(current==null){
            // Two messages cover the empty case: a scope with no words, or a scope whose due and
            // new words are all done.
            Text(if(words.isEmpty())"此范围还没有词汇。可在阅读、听力中查词并收藏。" else "当前到期复习和今日新词已完成。可调整目标中的每日新词量。");return@ScreenBody
        }
        val word=current;val card=cards[word.id];val bookmarked=word.id in personal
        StudyPanel{
            InfoTag(if(card==null)"新词学习" else "词汇复习 · 已复习 ${card.reviews} 次")
            // In 中译英 and 拼写填空 the prompt is the meaning. In listening mode the word stays hidden
            // until it is revealed.
            AnimatedContent(
                targetState=when{
                    mode=="中译英"||mode=="拼写填空"->word.meaning
                    mode=="听音辨词"&&!revealed->"先听发音，再写出单词"
                    else->word.word
                },
                transitionSpec={fadeIn(androidx.compose.animation.core.tween(120)) togetherWith fadeOut(androidx.compose.animation.core.tween(120))},
                label="wordCard"
            ){
                Text(
                    it,
                    style=MaterialTheme.typography.headlineSmall,
                    fontWeight=FontWeight.Bold,
                    textAlign=TextAlign.Center,
                    modifier=Modifier.fillMaxWidth()
                )
            }
            // Card mode always shows part of speech and IPA. Other modes show them only after the
            // answer is revealed.
            if(mode=="卡片识记"||revealed){
                Text("${word.pos}  ${if(word.ipa.isBlank())"音标暂无" else "/${word.ipa}/"}",style=MaterialTheme.typography.titleMedium)
                if(word.ipaSource!="ECDICT")Hint(word.ipaSource)
            }
        }
        Row{
            OutlinedButton(onClick={speak(actions,tts,ttsReady,pronunciation,word.word)}){Icon(Icons.AutoMirrored.Outlined.VolumeUp,null);Spacer(Modifier.width(6.dp));Text("发音")}
            // Toggling records a new bookmark event with the flag inverted. The personal set then
            // changes through the events parameter.
            TextButton(onClick={actions.record("bookmark",word.id,org.json.JSONObject().put("active",!bookmarked).put("type","word"))}){Text(if(bookmarked)"移出生词本" else "加入生词本")}
        }
        when(mode){
            "英译中"->{
                // Seeding both shuffles with the word id's hash keeps the same three distractors
                // and order for a word across recompositions. Remember additionally keys the list
                // on word.id.
                val options=remember(word.id){(listOf(word)+graph.catalog.words.filter{it.id!=word.id}.shuffled(Random(word.id.hashCode())).take(3)).shuffled(Random(word.id.hashCode()+1))}
                // A tap stores the option's meaning as input, scores by id and reveals. After
                // reveal the right option gets true and a wrong pick gets false.
                options.forEachIndexed{index,option->
                    AnswerOption(('A'+index).toString(),option.meaning.lineSequence().first().take(100),input==option.meaning,!revealed,if(!revealed)null else if(option.id==word.id)true else if(input==option.meaning)false else null){input=option.meaning;result=option.id==word.id;revealed=true}
                }
            }
            "卡片识记"->if(!revealed)FilledTonalButton(onClick={revealed=true}){Text("显示答案")}
            "语境理解"->{
                // A bookmarked context is preferred over the catalog example, and a fixed notice
                // is the last fallback.
                val sentence=events.latest("bookmark")[word.id]?.json()?.optString("context")?.takeIf{it.isNotBlank()}?:word.example.takeIf{it.isNotBlank()}?:"该词暂无已授权例句。请在阅读或听力中收藏含该词的上下文后练习。"
                Text(sentence)
                if(!revealed)TextButton(onClick={revealed=true}){Text("查看词义")}
            }
            else->{
                // For example, "apple" gives "a____ · 5 字母". A one-letter word still gets one
                // underscore.
                if(mode=="拼写填空")Text(word.word.first()+"_".repeat((word.word.length-1).coerceAtLeast(1))+" · ${word.word.length} 字母")
                OutlinedTextField(input,{input=it;graph.interaction()},label={Text("输入英文")},modifier=Modifier.fillMaxWidth(),enabled=!revealed,singleLine=true)
                // The check trims the input and ignores case, so "Apple " matches "apple".
                FilledTonalButton(onClick={result=input.trim().equals(word.word,true);revealed=true},enabled=input.isNotBlank()&&!revealed){Text("核对")}
            }
        }
        if(revealed){
            result?.let{Text(if(it)"回答正确" else "需要再巩固",color=if(it)MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)}
            Text(word.word,style=MaterialTheme.typography.titleLarge)
            Text(word.meaning)
            if(word.example.isNotBlank())Text(word.example)
            if(word.collocation.isNotBlank())Text(word.collocation)
            Hint("来源：${word.source}")
            Hint(card?.let{"已复习 ${it.reviews} 次 · 稳定性 %.1f 天".format(it.stability)}?:"尚未建立记忆状态")
            Section("如实反馈，安排下次复习")
            FlowRow(horizontalArrangement=Arrangement.spacedBy(8.dp)){
                // Rating numbers run 1 to 4 from 忘记 to 简单. Each preview is recomputed on every
                // composition against the current time.
                listOf("忘记","困难","记得","简单").forEachIndexed{i,label->
                    val next=Fsrs.review(card?:Fsrs.Card(),i+1,System.currentTimeMillis())
                    // Whole days come from integer division, so 2.9 days shows as 2, and 忘记 is
                    // always labelled one minute. Setting saving before launching disables all
                    // four buttons.
                    OutlinedButton(onClick={saving=true;actions.scope.launch{saveVocabularyAnswer(word,i,actions,graph,modeState,resultState,inputState,currentIdState,revealedState,forcedState,savingState)}},enabled=!saving){Text("$label\n${if(i==0)"1 分钟" else "${(next.due-System.currentTimeMillis())/86400000L} 天"}")}
                }
            }
        }
        Hint("发音使用系统离线 TTS；不录音、不评分。词库来源、缺少的例句与题目授权清单见资源页。")
    }
}

/**
 * Speaks only when the engine is ready and an offline voice for the exact accent exists, otherwise
 * it shows a notice.
 */
private fun speak(actions: UiActions,tts:TextToSpeech,ttsReady:Boolean,pronunciation:String,word:String){
    if(!ttsReady){actions.notify("系统语音尚未就绪");return}
    val locale=if(pronunciation=="英音")Locale.UK else Locale.US
    // Results at or above LANG_AVAILABLE mean the language is usable. The missing-data and
    // not-supported results are negative.
    val support=tts.setLanguage(locale)
    val voice=tts.voices?.firstOrNull{it.locale==locale&&!it.isNetworkConnectionRequired}
    // QUEUE_FLUSH drops any speech still queued, so repeated taps do not pile up.
    if(support>=TextToSpeech.LANG_AVAILABLE&&voice!=null){tts.voice=voice;tts.speak(word,TextToSpeech.QUEUE_FLUSH,null,"word")}
    else actions.notify("本机未安装该口音的离线语音包，请在系统文字转语音设置中下载")
}

@Composable
fun AnswerOption(letter:String,text:String,selected:Boolean,enabled:Boolean,correct:Boolean?,onClick:()->Unit){
    // correct is null while unanswered and for options that were neither the answer nor chosen.
    val color=when(correct){true->MaterialTheme.colorScheme.primary;false->MaterialTheme.colorScheme.error;null->if(selected)MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline}
    // Options are disabled once revealed, so using the correctness color as the disabled content
    // color keeps right and wrong marks visible. A selected or graded option gets a 2 dp border.
    OutlinedButton(onClick,Modifier.fillMaxWidth(),enabled=enabled,border=BorderStroke(if(selected||correct!=null)2.dp else 1.dp,color),colors=ButtonDefaults.outlinedButtonColors(disabledContentColor=if(correct==null)MaterialTheme.colorScheme.onSurfaceVariant else color)){Text("$letter. $text",Modifier.fillMaxWidth())}
}
