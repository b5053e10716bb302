/*
 * Root Compose UI for the study app: StudyApp waits for the graph to be ready, then shows either
 * the login form or the signed-in workspace. The workspace is keyed to the current session, so
 * changing server or user starts it fresh. It collects the repository's events, metadata and
 * outbox count, and navigates by one route string layered over four bottom tabs; an empty route
 * means the tab screens are showing. A background effect writes today's plan events once a goal
 * exists, from the due cards replayed by Fsrs, mistake counts per module and the per-module
 * accuracy. accuracy divides correct answers by all answers in each module, so 3 answer events for
 * one module with 2 correct give 0.67, and a module with no answers is absent from the map. An
 * answer event without module or correct throws JSONException, which the plan effect turns into
 * the banner message whose retry reruns it.
 */
package cn.pribedor.study.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import cn.pribedor.study.MainActivity
import cn.pribedor.study.StudyGraph
import cn.pribedor.study.core.Fsrs
import cn.pribedor.study.core.Mistakes
import cn.pribedor.study.core.Module
import cn.pribedor.study.core.Planner
import cn.pribedor.study.core.StudyEvent
import cn.pribedor.study.core.StudyTime
import cn.pribedor.study.data.StudyRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.LocalDate
import org.json.JSONException

/**
 * The theme string "dark" forces dark colors, "system" follows the device setting and any other
 * value gives light. The SideEffect runs after every committed recomposition and asks for dark bar
 * icons only on a light theme; outside MainActivity it does nothing. The key on session address
 * and user id discards every remembered value of Workspace, including tab and route, whenever
 * either changes, so one account never inherits another's navigation state.
 */
@Composable fun StudyApp(graph:StudyGraph, destination:String?, consumed:()->Unit){val theme=graph.theme.collectAsState().value;val ready=graph.ready.collectAsState().value;val repo=graph.repository.collectAsState().value;val dark=if(theme=="dark")true else if(theme=="system")isSystemInDarkTheme() else false;val activity=LocalActivity.current as? MainActivity;SideEffect{if(activity!=null){val controller=WindowCompat.getInsetsController(activity.window,activity.window.decorView);controller.isAppearanceLightStatusBars=!dark;controller.isAppearanceLightNavigationBars=!dark}};StudyTheme(dark){if(!ready)Box(Modifier.fillMaxSize(),contentAlignment=Alignment.Center){CircularProgressIndicator()}else if(repo==null)LoginScreen(graph)else key(repo.api.session.address,repo.api.session.userId){Workspace(graph,repo,destination,consumed)}}}
/**
 * Address, user name, the custom-address toggle and password visibility survive configuration
 * changes through rememberSaveable, while password, busy and error use plain remember and are lost
 * when the activity is recreated. The address field is shown only while custom is on; otherwise
 * the preset address is sent unchanged.
 */
@Composable private fun LoginScreen(graph:StudyGraph){var address by rememberSaveable{mutableStateOf("https://203.0.113.10")};var username by rememberSaveable{mutableStateOf("")};var password by remember{mutableStateOf("")};var busy by remember{mutableStateOf(false)};var error by remember{mutableStateOf<String?>(null)};var custom by rememberSaveable{mutableStateOf(false)};var visible by rememberSaveable{mutableStateOf(false)};val loadError by graph.error.collectAsState();val scope=rememberCoroutineScope();Scaffold{padding->
Box(Modifier.padding(padding),contentAlignment=Alignment.TopStart){ScreenBody{Spacer(Modifier.height(20.dp));LoginBrand();Title("开始今天的研习","每天一点积累，让进步有迹可循。");if(custom)OutlinedTextField(address,{address=it},Modifier.fillMaxWidth(),label={Text("服务地址")},singleLine=true);OutlinedTextField(username,{username=it},Modifier.fillMaxWidth(),label={Text("用户名")},leadingIcon={Icon(Icons.Outlined.Person,null)},singleLine=true);OutlinedTextField(password,{password=it},Modifier.fillMaxWidth(),label={Text("密码")},leadingIcon={Icon(Icons.Outlined.Lock,null)},trailingIcon={IconButton({visible=!visible}){Icon(if(visible)Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,if(visible)"" else "")}},visualTransformation=if(visible)VisualTransformation.None else PasswordVisualTransformation(),singleLine=true)
// A failure from this form's own login attempt is shown in preference to the graph's error, so
// only one of the two messages appears at a time.
error?.let{Text(it,color=MaterialTheme.colorScheme.error)}?:loadError?.let{Text(it,color=MaterialTheme.colorScheme.error)}
// Login needs a server address, a user name and a password of at least 8 characters.
val enabled=!busy&&address.isNotBlank()&&username.isNotBlank()&&password.length>=8
// Setting busy before launching disables the button through enabled, so repeated taps cannot start
// a second login. CancellationException is rethrown so leaving the screen cancels quietly instead
// of showing a message. Any other exception's message becomes the error; if that message is null
// nothing is set and loadError shows instead. finally clears busy on every outcome.
Button(onClick={busy=true;error=null;scope.launch{try{graph.login(address,username,password)}catch(ex:CancellationException){throw ex}catch(ex:Exception){error=ex.message}finally{busy=false}}},Modifier.fillMaxWidth().heightIn(min=52.dp),enabled=enabled){if(busy)CircularProgressIndicator(Modifier.size(18.dp),color=MaterialTheme.colorScheme.onPrimary,strokeWidth=2.dp)else Text("登录并开始学习")}
// Hiding the field keeps whatever address was typed, and that value is still used by the next
// login.
TextButton({custom=!custom}){Text(if(custom)"收起服务地址" else "服务地址设置")}
Hint("请使用分配给你的学习账号。首次登录需要联网，之后可离线学习；换机可恢复已同步记录。");HorizontalDivider(color=MaterialTheme.colorScheme.outlineVariant);Text("你的学习，只属于你",style=MaterialTheme.typography.titleSmall);Hint("个人词汇、错题、作文、翻译及考试明细仅归本人。伙伴仅能看到学习时长、连续天数、任务完成率和整体进度。作文与翻译只有主动提交批改时才发送至 DeepSeek。")}}}}
/**
 * Stateless header: a 40 dp primary-colored badge next to a two-line caption.
 */
@Composable fun LoginBrand(){Row(verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(12.dp)){Surface(shape=MaterialTheme.shapes.medium,color=MaterialTheme.colorScheme.primary){Box(Modifier.size(40.dp),contentAlignment=Alignment.Center){Text("学",color=MaterialTheme.colorScheme.onPrimary,style=MaterialTheme.typography.titleMedium)}};Column{Text("",style=MaterialTheme.typography.titleLarge);Text("CET-6 · STUDY & PRACTICE",color=MaterialTheme.colorScheme.onSurfaceVariant,style=MaterialTheme.typography.labelSmall)}}}
/**
 * Metadata rows are flattened into a key-to-value map, where a repeated key keeps its last value.
 * restored becomes true once the repository reports hydrated or the stored restore_complete flag
 * is "true", and the plan effect waits for it. retry exists only as an effect key, so bumping it
 * from the error banner reruns the plan check. actions is rebuilt only when repo changes, and its
 * message callback shows a snackbar from the composition scope. The plan check is keyed on
 * events.size, so the plan events it appends trigger it again, but by then today's tasks exist and
 * nothing more is written.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable private fun Workspace(graph:StudyGraph,repo:StudyRepository,destination:String?,consumed:()->Unit){val events=repo.events.collectAsState(emptyList()).value;val meta=repo.dao.metadata().collectAsState(emptyList()).value.associate{it.key to it.value};val pending=repo.dao.outboxCount().collectAsState(0).value;val hydrated=repo.hydrated.collectAsState().value;val syncing=repo.syncing.collectAsState().value;val restored=hydrated||meta["restore_complete"]=="true";val failure=graph.error.collectAsState().value;var retry by remember{mutableIntStateOf(0)};var today by remember{mutableStateOf(LocalDate.now())}
// Refresh the date every minute so the plan check notices a new day.
LaunchedEffect(Unit){while(true){delay(60_000);today=LocalDate.now()}};var tab by rememberSaveable{mutableIntStateOf(0)};var route by rememberSaveable{mutableStateOf("")};val snackbar=remember{SnackbarHostState()};val scope=rememberCoroutineScope();val actions=remember(repo){UiActions(graph,repo,scope){scope.launch{snackbar.showSnackbar(it)}}};val context=LocalContext.current
// An incoming destination clears any open route and picks a tab: an empty value opens tab 2
// (review), any other value opens tab 1 (learning). consumed() is then called to report it
// handled. The effect reruns only when destination changes, and null does nothing.
LaunchedEffect(destination){if(destination!=null){tab=if(destination=="")2 else 1;route="";consumed()}}
// Practice and exam screens get their own orientation; the active module is reported to the graph.
LaunchedEffect(route){val main=context as? MainActivity;main?.orientation(route.startsWith("practice/")||route.startsWith("exam/"));graph.module(when{route=="vocabulary"->"vocabulary";route=="diagnostic"->"exam";route.startsWith("practice/")->graph.catalog.passages.firstOrNull{it.id==route.substringAfter("practice/")}?.module?.name;route.startsWith("draft/")->graph.catalog.prompts.firstOrNull{it.id==route.substringAfter("draft/")}?.module?.name;route.startsWith("exam/")->"exam";else->null})}
// Clears the reported module when this workspace leaves composition or repo changes, so no module
// stays active after logout or a session switch.
DisposableEffect(repo){onDispose{graph.module(null)}}
// Generate today's plan once a goal exists and no task for today has been stored yet.
LaunchedEffect(events.size,restored,syncing,today,retry){try{if(restored&&!repo.syncing.value){val current=repo.all();if(current.any{it.kind=="goal"}&&!Planner.current(current).any{it.date==today.toString()}){val cards=Fsrs.replay(current);val due=cards.count{it.value.due<=System.currentTimeMillis()};val goal=goal(current);val tasks=Planner.generate(goal,due,Mistakes.derive(current).groupingBy{it.module}.eachCount(),accuracy(current),recentMinutes=StudyTime.recentMinutes(StudyTime.intervals(current)));repo.append(tasks.map{StudyEvent(kind="plan",entityId=it.id,payload=it.json().toString())})}}}catch(ex:CancellationException){throw ex}catch(ex:Exception){graph.error.value="今日计划保存未完成，请检查手机存储后重试。"}}
// Back is intercepted only while a route is open and returns to the tab screens; with an empty
// route the system handles back as usual.
BackHandler(route.isNotEmpty()){route=""}
listOf("","","","")
// The sync action, which opens the resources route, appears only on the tab screens, and the
// pending outbox count shows whenever it is above zero. The banner's retry clears graph.error and
// increments retry to rerun the plan check. The bottom bar appears only with an empty route. Body
// routing tests exact names before prefixes such as practice/ and exam/, passing the text after
// the prefix as an id. Module.valueOf throws IllegalArgumentException unless a Module constant is
// spelled exactly like the route. An unmatched route falls back to the tab: 0 overview, 1
// learning, 2 review, anything else profile.
Scaffold(topBar={Column{TopAppBar(title={Text(when{route.isEmpty()->"";route=="vocabulary"->"";route.startsWith("practice/")->"";route.startsWith("draft/")->"";route.startsWith("exam/")->"";else->""})},navigationIcon={if(route.isNotEmpty())IconButton({route=""}){Icon(Icons.AutoMirrored.Outlined.ArrowBack,null)}},actions={if(route.isEmpty())TextButton({route="resources"}){Text("同步")};if(pending>0)Text("$pending",Modifier.padding(end=12.dp),color=MaterialTheme.colorScheme.onSurfaceVariant,style=MaterialTheme.typography.labelSmall)},colors=TopAppBarDefaults.topAppBarColors(containerColor=MaterialTheme.colorScheme.background));failure?.let{Row(Modifier.padding(horizontal=16.dp),horizontalArrangement=Arrangement.Start,verticalAlignment=Alignment.Top){Text(it,Modifier.weight(1f),color=MaterialTheme.colorScheme.error);TextButton({graph.error.value=null;retry++}){Text("重试")}}}}},bottomBar={if(route.isEmpty())StudyNavigation(tab,{tab=it})},snackbarHost={SnackbarHost(snackbar)}){padding->
Box(Modifier.padding(padding),contentAlignment=Alignment.TopStart){when{route=="goal"->GoalScreen(events,actions){route=""};route=="diagnostic"->DiagnosticScreen(graph,events,actions);route=="vocabulary"->VocabularyScreen(graph,events,meta,actions);route=="listening"||route=="reading"->PassageListScreen(Module.valueOf(route),graph,events){route=it};route.startsWith("practice/")->PracticeScreen(route.substringAfter("practice/"),graph,events,actions);route=="writing"||route=="translation"->PromptListScreen(Module.valueOf(route),graph,events){route=it};route.startsWith("draft/")->DraftScreen(route.substringAfter("draft/"),graph,events,meta,actions);route=="exams"->ExamListScreen(graph,events,actions){route=it};route.startsWith("exam/")->ExamScreen(route.substringAfter("exam/"),graph,events,actions){route=it};route.startsWith("records")->RecordsScreen(events,route.split(*charArrayOf()).getOrNull(1),route.split(*charArrayOf()).getOrNull(2));route=="focus"->FocusScreen(graph,events,meta,actions);route=="library"->LibraryScreen(graph,actions){route=it};route.startsWith("material/")->MaterialScreen(route.substringAfter("material/"),graph,actions){route=it};route=="resources"->ResourcesScreen(graph,meta,actions){route=it};route=="licenses"->LicenseScreen(graph);route=="reminders"->ReminderSettingsScreen(meta,actions);route=="update"->UpdateScreen(actions);route=="reviews"->AIHistoryScreen(graph,meta);else->when(tab){0->OverviewScreen(graph,events,meta){route=it};1->LearningScreen(graph,events,actions){route=it};2->ReviewScreen(graph,events,actions){route=it};else->ProfileScreen(graph,events,meta,pending,actions){route=it}}}}}}
// Share of correct answers per module.
@Throws(JSONException::class)
fun accuracy(events:List<StudyEvent>):Map<String,Double> = events.filter{it.kind=="answer"}.groupBy{it.json().getString("module")}.mapValues{entry -> entry.value.count{it.json().getBoolean("correct")}.toDouble()/entry.value.size}
