/*
 * Builds three study dashboards from a list of StudyEvent records, plus a small bar chart.
 * OverviewScreen derives time totals, trends, accuracy, mastery and a partner summary from the
 * events and the meta map each time it composes. LearningScreen shows today's plan tasks and
 * writes task changes as "plan" records through actions.record. RecordsScreen lists the raw
 * events, filtered by kind and date. The screens move between each other by route strings passed
 * to navigate, such as "records/<from>/<to>" with ISO dates, and MiniTrend draws the per-day
 * trends used by the overview.
 */
package cn.pribedor.study.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp
import cn.pribedor.study.StudyGraph
import cn.pribedor.study.core.Fsrs
import cn.pribedor.study.core.Module
import cn.pribedor.study.core.PlanTask
import cn.pribedor.study.core.Planner
import cn.pribedor.study.core.StudyEvent
import cn.pribedor.study.core.StudyTime
import cn.pribedor.study.core.latest
import cn.pribedor.study.core.localDate
import cn.pribedor.study.data.objects
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import org.json.JSONObject

/**
 * Period, scope and partner state live in rememberSaveable; the event-derived values are
 * recomputed whenever the events list changes.
 */
@Composable
fun OverviewScreen(graph:StudyGraph,events:List<StudyEvent>,meta:Map<String,String>,navigate:(String)->Unit){
    var period by rememberSaveable{mutableStateOf("周")}
    var partnerDetails by rememberSaveable{mutableStateOf(false)}
    val currentRepository by graph.repository.collectAsState()
    // The remember keys compare by equality, so intervals and daily recompute only when a
    // different events list arrives.
    val intervals = remember(events){StudyTime.intervals(events)}
    val daily = remember(intervals){StudyTime.daily(intervals)}
    val today = LocalDate.now()
    // Only "日" and "月" map explicitly; any other period value falls back to a 7-day window.
    val days = when(period){"日"->1;"月"->30;else->7}
    // Labels run oldest to newest and end with today; with days=7 and today on the 10th, they
    // cover the 4th through the 10th.
    val labels = (0 until days).map{today.minusDays((days-1-it).toLong())}
    val progress = remember(events){Fsrs.replay(events)}
    val scope = meta["word_scope"]?:"核心高频"
    val marks = remember(events){events.latest("bookmark")}
    // Only bookmarks whose latest record has active=true count as personal words.
    val bookmarked = marks.filterValues{it.json().optBoolean("active")}.keys
    // A word counts for context if its latest bookmark has a non-blank context, whether or not the
    // bookmark is active.
    val contextWords = marks.filterValues{it.json().optString("context").isNotBlank()}.keys
    // An unrecognised scope value keeps every catalog word.
    val words = graph.catalog.words.filter{word->when(scope){"个人生词"->bookmarked.contains(word.id);"题目语境"->contextWords.contains(word.id);"核心高频"->word.tags.contains("core");else->true}}
    // Task dates are compared as ISO strings with today's date.
    val tasks = Planner.current(events).filter{it.date==today.toString()}
    val goal = goal(events)
    ScreenBody {
        Title("学习概览",today.toString()+" · "+(currentRepository?.api?.session?.name.orEmpty()))
        val monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        // Daily values are in milliseconds; integer division truncates, so 119999 ms shows as 1
        // minute.
        val todayMinutes = daily.getOrDefault(today,0L)/60000
        val streak = StudyTime.streak(daily)
        // The week runs from the Monday on or before today through today, both inclusive.
        val weekMinutes = daily.filterKeys{it>=monday&&it<=today}.values.sum()/60000
        val monthMinutes = daily.filterKeys{it>=today.withDayOfMonth(1)&&it<=today}.values.sum()/60000
        // Index 1 (the streak figure) opens the unfiltered record list; the other indexes open a
        // dated range.
        OverviewNumbers(todayMinutes,streak,weekMinutes,monthMinutes){index->
            navigate(when(index){0->"records/$today/$today";1->"records";2->"records/$monday/$today";else->"records/${today.withDayOfMonth(1)}/$today"})
        }
        DailyProgress(todayMinutes,goal.dailyMinutes){navigate("goal")}
        Section("学习趋势")
        val range = listOf("日","周","月")
        Choices(range,period){period=it}
        Hint("有效学习时长 · 点击图表查看原始记录")
        val values = labels.map{(daily.getOrDefault(it,0L)/60000f)}
        val base = MaterialTheme.colorScheme.primary
        // The canvas is drawn only when some day is non-zero, so maxOrNull below is never null
        // here. Tapping it opens the records for the whole visible range.
        if(values.all{it==0f}) Hint("这一时段还没有学习记录，开始一次训练后会显示真实趋势。") else Canvas(Modifier.fillMaxWidth().height(130.dp).clickable{navigate("records/${labels.first()}/$today")}){
            val width=size.width/values.size
            // The floor of 1 minute keeps small values from filling the chart: if the peak is 0.5
            // minutes, that bar reaches half the usable height.
            val maximum=values.maxOrNull()!!.coerceAtLeast(1f)
            // Each slot holds a bar 70% of its width, centred by a 15% margin. For example, 700 px
            // over 7 days gives 100 px slots, with bars at x=15+100·i that are 70 px wide.
            values.forEachIndexed{i,v->val height=(v/maximum)*(size.height-8f);drawRect(base,Offset(i*width+width*.15f,size.height-height),Size(width*.7f,height))}
        }
        Text("${labels.first()} — ${labels.last()}：${values.sum().toInt()} 分钟",style=MaterialTheme.typography.bodySmall)
        HorizontalDivider()
        Row(verticalAlignment=Alignment.Top){
            Metric("今日任务",percentage(Planner.completion(tasks)),Modifier.weight(1f)){navigate("records")}
            // The denominator is at least 1, so an empty scope shows 0% rather than NaN.
            Metric("词汇掌握",percentage(words.count{progress[it.id]?.mastered==true}.toDouble()/words.size.coerceAtLeast(1)),Modifier.weight(1f)){navigate("vocabulary")}
        }
        Hint("掌握率分母为当前 $scope 范围 ${words.size} 词；FSRS 稳定性 ≥21 天且复习 ≥3 次视作掌握。")
        // Review tasks are picked by a substring of their title, not by module.
        val reviewTasks=tasks.filter{it.title.contains("复习") || it.title.contains("强化")}
        Text("复习计划完成率：${percentage(Planner.completion(reviewTasks))} · ${reviewTasks.size} 项")
        Section("能力表现")
        val correctness = accuracy(events)
        listOf("listening","reading","exam").forEach{module->
            val value = correctness[module]
            // Each name must match a Module enum constant exactly, because valueOf throws
            // otherwise; "exam" routes to "exams".
            MenuRow(Module.valueOf(module).title,value?.let{"已提交客观题正确率 ${percentage(it)}"} ?: "暂无提交记录"){navigate(if(module=="exam")"exams" else module)}
            // Every answer payload needs a "module" string, because getString throws if it is
            // absent.
            val modeled=events.filter{it.kind=="answer" && it.json().getString("module")==module && it.occurredAt.localDate() in labels}
            if(modeled.isNotEmpty()){
                val byDay=modeled.groupBy{it.occurredAt.localDate()}
                // Daily share of correct answers; days without submissions count as 0
                MiniTrend(labels.map{day->byDay[day]?.let{answers->answers.count{item->item.json().getBoolean("correct")}.toFloat()/answers.size}?:0f}){navigate("records/${labels.first()}/$today")}
                Hint("$period 视图：已提交客观题原始正确率，无提交日期为0，不是官方报道分。")
                // "free" and "专项" answers get the same "自由/专项" label, each on its own line.
                if(module=="exam")listOf("strict","free","专项").forEach{modeName->
                    val modeAnswers=modeled.filter{it.json().optString("mode")==modeName}
                    if(modeAnswers.isNotEmpty())Hint((if(modeName=="strict")"严格" else "自由/专项")+"："+percentage(modeAnswers.count{it.json().getBoolean("correct")}.toDouble()/modeAnswers.size)+" · "+modeAnswers.size+" 道")
                }
            }
        }
        val reviews=events.filter{it.kind=="vocab_review" && it.occurredAt.localDate()in labels}
        Section("词汇记忆趋势")
        if(reviews.isEmpty())Hint("此时段暂无词汇反馈。") else {
            val byDay=reviews.groupBy{it.occurredAt.localDate()}
            // Ratings of 3 or more count as remembered
            MiniTrend(labels.map{day->byDay[day]?.let{items->items.count{it.json().getInt("rating")>=3}.toFloat()/items.size}?:0f}){navigate("records/${labels.first()}/$today")}
            Hint("每天“记得/简单”反馈占比；不同于官方词汇量估分。")
        }
        Section("伙伴基础进度")
        // Partner JSON that is missing or does not parse becomes null, which shows the first-sync
        // hint.
        val partner=meta["partner"]?.let{runCatching{JSONObject(it)}.getOrNull()}
        if(partner==null)Hint("首次联网同步后显示伙伴的基础汇总，不共享任何题目或文稿明细。") else {
            // Date bounds are compared as strings, which matches calendar order only for
            // yyyy-MM-dd values like the LocalDate strings used here.
            val rows=partner.getJSONArray("daily").objects().filter{it.getString("date")>=labels.first().toString() && it.getString("date")<=today.toString()}
            Text("${partner.getString("name")} · 连续 ${partner.getInt("streak_days")} 天")
            Text("本时段 ${rows.sumOf{it.getDouble("effective_minutes")}.toInt()} 分钟")
            // Days with no partner row plot as 0; tapping the chart toggles the raw detail list.
            if(rows.any{it.getDouble("effective_minutes")>0})MiniTrend(labels.map{day->rows.firstOrNull{it.getString("date")==day.toString()}?.getDouble("effective_minutes")?.toFloat()?:0f}){partnerDetails=!partnerDetails}
            // "Latest" here means the last matching row in array order.
            rows.lastOrNull()?.let{Text("最近任务完成率 ${percentage(it.getDouble("task_completion"))} · 整体进度 ${percentage(it.getDouble("overall_progress"))}")}
            Hint("上次刷新："+Instant.ofEpochMilli(partner.getLong("as_of")).atZone(ZoneId.systemDefault()).toLocalDateTime()+"；离线时为缓存。")
            TextButton(onClick={partnerDetails=!partnerDetails}){Text("查看原始明细")}
            if(partnerDetails)rows.forEach{Text("${it.getString("date")} · ${it.getDouble("effective_minutes").toInt()} 分钟 · 任务 ${percentage(it.getDouble("task_completion"))} · 整体 ${percentage(it.getDouble("overall_progress"))}",style=MaterialTheme.typography.bodySmall)}
        }
        // The button label and the hint below it follow graph.focusActive as it changes.
        val focus = graph.focusActive.collectAsState()
        OutlinedButton(onClick={navigate("focus")},modifier=Modifier.fillMaxWidth()){Text(if(focus.value)"查看专注计时" else "进入独立专注")}
        if(focus.value)Hint("专注计时进行中。与模块训练重叠只计一次；长时间无活动会暂停累计。")
    }
}

/**
 * Dialog state uses plain remember, so an open dialog and its typed values are lost when the
 * screen is recreated.
 */
@Composable
fun LearningScreen(graph:StudyGraph,events:List<StudyEvent>,actions:UiActions,navigate:(String)->Unit){
    // The ISO date string doubles as the match key for PlanTask.date and as the prefix of added
    // task ids.
    val today = LocalDate.now().toString()
    val tasks = Planner.current(events).filter{it.date==today}
    var editing by remember{mutableStateOf<PlanTask?>(null)}
    var amount by remember{mutableStateOf("")}
    var adding by remember{mutableStateOf(false)}
    var extraModule by remember{mutableStateOf("vocabulary")}
    var extraAmount by remember{mutableStateOf("1")}
    var extraWeight by remember{mutableStateOf("10")}
    ScreenBody{
        Title("今日学习","完成今天的计划，或选择一个模块自由练习。")
        // Shortcuts to goal setup and diagnosis appear only while no "goal" event exists.
        if(events.none{it.kind=="goal"}){FilledTonalButton(onClick={navigate("goal")}){Text("先设定每日目标")};TextButton(onClick={navigate("diagnostic")}){Text("开始能力诊断")}}
        Section("今日任务 · ${percentage(Planner.completion(tasks))}")
        if(tasks.isEmpty())EmptyState("今天的任务正在这里等你","设置目标后生成每日计划，也可以直接从下方开始自由训练。") else{
            // Task updates are always stored as not automatic
            StudyPanel{tasks.forEach{plan->
                PlanTaskLine(plan,{navigate(if(plan.module=="exam")"exams" else plan.module)},{actions.record("plan",plan.id,plan.copy(status=if(plan.status=="done")"pending" else "done",automatic=false).json())},{actions.record("plan",plan.id,plan.copy(status="skipped",automatic=false).json())}){editing=plan;amount=plan.amount.toString()}
            }}
            // The add-practice button sits inside the non-empty branch, so it shows only when
            // today already has tasks.
            TextButton(onClick={adding=true}){Text("＋ 追加自主练习")}
        }
        Section("六大训练模块")
        ModuleGrid(navigate)
        Hint("任务按到期复习、薄弱项与可用时间滚动安排；自由训练不受今日计划限制。")
    }
    // The weight is scaled in proportion to the new amount
    editing?.let{plan->AlertDialog(onDismissRequest={editing=null},title={Text("调整任务")},confirmButton={TextButton({amount.toIntOrNull()?.takeIf{it in 1..1000}?.let{actions.record("plan",plan.id,plan.copy(amount=it,weight=(plan.weight.toDouble()*it/plan.amount).toInt().coerceIn(1,1000),automatic=false).json());editing=null}}){Text("更新")}},dismissButton={TextButton({editing=null}){Text("取消")}},text={Column{OutlinedTextField(amount,{amount=it.filter{it.isDigit()}},label={Text("数量")});Hint("调整后权重同步按数量比例变化，完成率使用最新任务权重。")}})}
    // Amount and weight must both parse and lie in 1..1000, or only a notice is shown. The id
    // joins today, "extra" and the current millis, so repeated additions get distinct ids. The
    // chosen title is mapped back to the first module whose title equals it.
    if(adding)AlertDialog(onDismissRequest={adding=false},title={Text("追加自主练习")},confirmButton={TextButton({val n=extraAmount.toIntOrNull();val w=extraWeight.toIntOrNull();if(n!=null&&w!=null&&n in 1..1000&&w in 1..1000){val task=PlanTask("$today:extra:${System.currentTimeMillis()}",today,extraModule,"追加自主练习",n,w);actions.record("plan",task.id,task.json());adding=false}else actions.notify("请输入范围内的数量和权重")}){Text("追加")}},dismissButton={TextButton({adding=false}){Text("取消")}},text={Column{val modules=listOf("vocabulary","listening","reading","writing","translation","exam");Choices(modules.map{Module.valueOf(it).title},Module.valueOf(extraModule).title){title->extraModule=modules.first{Module.valueOf(it).title==title}};OutlinedTextField(extraAmount,{extraAmount=it.filter(Char::isDigit)},label={Text("数量")});OutlinedTextField(extraWeight,{extraWeight=it.filter(Char::isDigit)},label={Text("完成权重")})}})
}

/**
 * from and to are ISO date strings that bound the event's local date inclusively; either may be
 * null to leave that side open.
 */
@Composable
fun RecordsScreen(events:List<StudyEvent>,from:String?=null,to:String?=null){
    var filter by rememberSaveable{mutableStateOf("全部")}
    ScreenBody{
        Title("学习记录","仅展示真实原始事件，统计按本机时区汇总。")
        if(from!=null&&to!=null)Hint("$from — $to")
        val filters=listOf("全部","时长","作答","复习","任务")
        Choices(filters,filter){filter=it}
        // "全部" has no entry in the map, so mapped is null and every kind passes.
        val mapped=mapOf("时长" to "session","作答" to "answer","复习" to "vocab_review","任务" to "plan")[filter]
        // Newest first, limited to 300 entries
        val visible=events.asReversed().filter{(mapped==null||it.kind==mapped) && (from==null||it.occurredAt.localDate().toString()>=from) && (to==null||it.occurredAt.localDate().toString()<=to)}.take(300)
        // The empty hint covers both no events at all and everything being filtered out.
        if(visible.isEmpty())Hint("暂无记录")
        visible.forEach{event->
            val payload=event.json(); val time=Instant.ofEpochMilli(event.occurredAt).atZone(ZoneId.systemDefault()).toLocalDateTime()
            Text("$time · ${event.kind}",style=MaterialTheme.typography.labelSmall)
            // Session length is (end−start)/1000 in whole seconds. A vocab rating of 1 to 4
            // indexes the label list, and values outside that range throw.
            when(event.kind){
                "session"->Text("${Module.valueOf(payload.getString("module")).title} ${(payload.getLong("end")-payload.getLong("start"))/1000} 秒")
                "answer"->Text("${event.entityId} · ${if(payload.getBoolean("correct"))"正确" else "错误"}")
                "vocab_review"->Text("${event.entityId} · ${listOf("忘记","困难","记得","简单")[payload.getInt("rating")-1]}")
                "plan"->Text("${payload.optString("title")} · ${payload.getString("status")} · 权重 ${payload.getInt("weight")}")
                else->Text(event.entityId)
            }
            HorizontalDivider()
        }
    }
}

@Composable
fun MiniTrend(values:List<Float>,click:()->Unit){
    val base=MaterialTheme.colorScheme.primary
    Canvas(Modifier.fillMaxWidth().height(80.dp).clickable(onClick=click)){
        // An empty list falls back to 1, and the 0.01 floor avoids dividing by zero when every
        // value is 0; those bars are then drawn with zero height.
        val maximum=(values.maxOrNull()?:1f).coerceAtLeast(.01f)
        // Coercing the count to 1 keeps an empty list from dividing by zero.
        val width=size.width/values.size.coerceAtLeast(1)
        // Bars take 60% of each slot with a 20% left margin; the 4 px cut from the height keeps a
        // full-height bar just inside the canvas.
        values.forEachIndexed{i,v->val h=(v/maximum)*(size.height-4f);drawRect(base,Offset(i*width+width*.2f,size.height-h),Size(width*.6f,h))}
    }
}
