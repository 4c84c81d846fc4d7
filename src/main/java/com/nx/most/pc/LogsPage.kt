/*
 * Renders the desktop log page and keeps it in step with the application log. A loader coroutine
 * rereads the log into a shared `entries` state. filterLog narrows those entries by source,
 * severity and search words, and logRows inserts day headings before the rows reach a lazy list. A
 * `follow` flag decides whether each new rows list jumps the view to the end, and followWatcher
 * sets it back to true once the list can no longer scroll forward. Header buttons export the shown
 * entries through the view model's redactor to the clipboard or a file, or clear the log, and each
 * line's right-click menu copies that single line, redacted.
 */
package com.nx.most.pc

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nx.most.AppLog
import com.nx.most.data.AppSettings
import com.nx.most.data.LogLevel
import com.nx.most.data.ServerFilter
import com.nx.most.desktop.DesktopApp
import com.nx.most.desktop.DesktopStore
import com.nx.most.desktop.FilePicker
import com.nx.most.ui.MainViewModel
import com.nx.most.ui.dayTitle
import com.nx.most.ui.latencyColor
import com.nx.most.util.buildInfoLine
import com.nx.most.util.plural
import com.nx.most.vpn.VpnState
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

@Composable
fun LogsPage(ui: PcUi) {
    val vm = ui.vm
    // Collected as State objects so export can read their current `.value` when a button is
    // pressed, not the value captured at composition.
    val settings = vm.settings.collectAsState()
    val coreVersion = vm.coreVersion.collectAsState()
    val vpn = vm.vpnState.collectAsState()
    /** null — журнал ещё не прочитан. */
    val entries = remember { mutableStateOf<List<AppLog.Entry>?>(null) }
    val source = remember { mutableStateOf(LogSource.ALL) }
    val problemsOnly = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so the endless loader starts once per visit to the page and is cancelled when
    // the page leaves composition.
    LaunchedEffect(Unit) { logsLoader(entries) }

    // Filtering reruns only when one of the four keys changes; an unread (null) log filters as an
    // empty list.
    val shown = remember(entries.value, source.value, problemsOnly.value, query.value) {
        filterLog(entries.value ?: emptyList(), source.value, problemsOnly.value, query.value)
    }
    // Day rows are rebuilt only when filtering yields a new `shown` list.
    val rows = remember(shown) { logRows(shown) }
    // The note is item 0, so the last row's list index is rows.size.
    val lastIndex = rows.size
    // Following starts on, so the first loaded rows jump to the newest entry.
    val followState = remember { mutableStateOf(true) }
    // Receives the same `followState` that followWatcher and the "to new entries" button set to
    // true.
    val followConnection = remember { FollowConnection(followState) }
    // Keyed on listState, so one watcher runs for the lifetime of this list.
    LaunchedEffect(listState) { followWatcher(listState, followState) }
    ScrollToEnd(rows, listState, lastIndex, followState)
    Column(
        Modifier
            .fillMaxSize()
            .padding(start = 28.dp, top = 20.dp, end = 20.dp, bottom = 20.dp),
    ) {
        // The subtitle shows the log level title and, once entries are loaded, the filtered count
        // in its plural form.
        val severity = settings.value.logLevel.title
        PageHeader(
            "Журнал",
            "$severity${if (entries.value != null) " · " + plural(shown.size, "запись", "записи", "записей") else ""}",
            actions = { LogsHeaderActions(scope, coreVersion, settings, vpn, shown, vm, ui, entries) },
        )
        Spacer(Modifier.height(14.dp))
        // BoxWithConstraints gives LogsToolbar the available maxWidth for its narrow layout.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            LogsToolbar(source, problemsOnly, vm, query, settings)
        }
        Spacer(Modifier.height(12.dp))
        // weight(1f) gives the card all height left under the header and toolbar.
        PcCard(Modifier.weight(1f).fillMaxWidth(), padding = PaddingValues(0.dp)) {
            LogsCardContent(rows, followConnection, listState, ui, scope, lastIndex, entries, followState)
        }
    }
}

/** Записи, прошедшие фильтр источника, «только проблемы» и строку поиска. */
internal fun filterLog(
    entries: List<AppLog.Entry>,
    source: LogSource,
    problemsOnly: Boolean,
    query: String,
): List<AppLog.Entry> {
    // The query and each entry text go through the same ServerFilter.normalize before matching;
    // pieces left empty by repeated spaces are dropped.
    val words = ServerFilter.normalize(query).split(' ').filter { it.isNotEmpty() }
    // With ALL every source passes; with APP only APP entries pass; any other choice keeps every
    // non-APP entry. Severity is compared by Severity's order, keeping entries at WARNING or
    // above. Every word must occur in the text, so a two-word query keeps only entries that
    // contain both.
    return entries.filter { e ->
        (source == LogSource.ALL || (source == LogSource.APP) == (e.source == AppLog.Source.APP)) &&
            (!problemsOnly || e.severity >= AppLog.Severity.WARNING) &&
            (words.isEmpty() || ServerFilter.normalize(e.text).let { t -> words.all { t.contains(it) } })
    }
}

/**
 * Number of log-text characters kept when copying to the clipboard; see clipped.
 */
private const val COPY_LIMIT = 150000

private val LogText = PcType.mono.copy(fontSize = 12.sp, lineHeight = 17.sp)

/** Вставляет строку-заголовок дня перед первой записью каждого нового дня. */
private fun logRows(entries: List<AppLog.Entry>): List<LogRow> {
    // The capacity leaves room for a few day rows; the list grows past it when there are more
    // days.
    val rows = ArrayList<LogRow>(entries.size + 4)
    // -1 never equals a real key, so the first entry always gets a day heading.
    var day = -1
    val calendar = Calendar.getInstance()
    for (entry in entries) {
        calendar.timeInMillis = entry.time
        // Day of year is at most 366, so year × 1000 + day gives each calendar day its own key,
        // e.g. year Y, day 45 → Y·1000 + 45, in the default time zone. Only the previous entry is
        // compared, so a day that reappears after another day gets a second heading.
        val key = calendar.get(Calendar.YEAR) * 1_000 + calendar.get(Calendar.DAY_OF_YEAR)
        if (key != day) {
            rows.add(LogRow.Day(entry.time))
            day = key
        }
        rows.add(LogRow.Line(entry))
    }
    return rows
}

// Перечитываем лог, затем ждём следующего изменения, но не дольше секунды.
private suspend fun logsLoader(entries: MutableState<List<AppLog.Entry>?>) {
    // One reader is kept across iterations, so each update() call works on the same reader state.
    val reader = AppLog.Reader(DesktopApp.context)
    while (true) {
        // update() runs on the IO dispatcher; a null result leaves the previous list in place.
        withContext(Dispatchers.IO) { reader.update() }?.let {
            entries.value = it
        }
        // drop(1) discards the first emission, so first() waits for the next one. After 1000 ms
        // the timeout returns null and the loop rereads anyway.
        withTimeoutOrNull(1000) { AppLog.changes.drop(1).first() }
    }
}

// Дошёл до низа — снова следим за новыми строками.
private suspend fun followWatcher(listState: LazyListState,
                                  follow: MutableState<Boolean>) {
    // snapshotFlow emits whenever canScrollForward changes. This watcher only ever switches
    // following on, when the list reaches its end.
    snapshotFlow { listState.canScrollForward }.collect { forward ->
        if (!forward) follow.value = true
    }
}

@Composable
private fun ScrollToEnd(rows: List<LogRow>,
                        listState: LazyListState,
                        lastIndex: Int,
                        follow: MutableState<Boolean>) {
    // Keyed on the list, so it reruns on each new rows instance. This jumps to the end only while
    // following, so new rows do not pull the user away from older entries they are reading.
    LaunchedEffect(rows) {
        // With no rows nothing scrolls. lastIndex is rows.size because the privacy note occupies
        // item 0. scrollToItem jumps instantly, unlike the animated jump of the button.
        if (follow.value && rows.isNotEmpty()) {
            listState.scrollToItem(lastIndex)
        }
    }
}

@Composable
private fun PrivacyNote() {
    // Composed as list item 0, above every log row.
    val pc = LocalPc.current
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, top = 10.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            Icons.Rounded.Lock,
            contentDescription = null,
            modifier = Modifier
                .padding(top = 1.dp)
                .size(14.dp),
            tint = pc.faint,
        )
        Spacer(Modifier.width(6.dp))
        Text(
            "Журнал хранится только на этом компьютере. При копировании и сохранении " +
                "адреса и ключи серверов, ссылки подписок и IP скрываются, сайты — остаются. " +
                "Правый щелчок по строке — скопировать её.",
            color = pc.faint,
            style = PcType.caption,
        )
    }
}

@Composable
private fun DayLabel(time: Long) {
    val pc = LocalPc.current
    // dayTitle turns the entry time into the heading text, drawn in the accent colour.
    Text(
        text = dayTitle(time),
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 12.dp, bottom = 4.dp),
        color = pc.accent,
        style = PcType.caption.copy(fontWeight = FontWeight.SemiBold),
    )
}

/** Правый щелчок: [action] получает позицию указателя внутри элемента. */
private fun Modifier.onSecondaryClick(action: (Offset) -> Unit): Modifier =
    pointerInput(Unit) { awaitPointerEventScope { awaitSecondaryClicks(action) } }

@Composable
private fun LogLine(e: AppLog.Entry, time: String, onCopy: () -> Unit) {
    val pc = LocalPc.current
    // Feeds hoverable below so `hovered` tracks the pointer over this row.
    val src = remember { MutableInteractionSource() }
    val hovered by src.collectIsHoveredAsState()
    // Holds the right-click position inside the row, or null while the menu is closed.
    val menuAt = remember { mutableStateOf<Offset?>(null) }
    // INFO and any other severity not listed use the normal text colour.
    val color = when (e.severity) {
        AppLog.Severity.ERROR -> pc.bad
        AppLog.Severity.WARNING -> pc.warn
        AppLog.Severity.DEBUG -> pc.muted
        else -> pc.text
    }
    val routes = RouteColors(
        pc.accent,
        latencyColor(0, pc.dark, pc.bad),
        pc.bad,
    )
    Box {
        Row(
            Modifier
                .fillMaxWidth()
                .background(if (hovered || menuAt.value != null) pc.hover else Color.Transparent)
                .hoverable(src)
                .onSecondaryClick { menuAt.value = it }
                .padding(horizontal = 16.dp, vertical = 2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text(time, color = pc.faint, style = LogText)
            Spacer(Modifier.width(10.dp))
            // The annotated text is rebuilt only when the entry or the route colours change.
            val annotated = remember(e, routes) { annotate(e, pc.accent, routes) }
            Text(annotated, color = color, style = LogText, modifier = Modifier.weight(1f))
        }
        // Context menu anchored where the secondary click happened
        menuAt.value?.let { at ->
            Box(Modifier.offset { IntOffset(at.x.roundToInt(), at.y.roundToInt()) }) {
                LogLineMenu(menuAt, onCopy)
            }
        }
    }
}

/**
 * Размечает строку лога: строки приложения получают акцентную метку `T1s `, ошибки и предупреждения —
 * жирную метку `E `/`W `. В строках доступа тег маршрута в квадратных скобках в конце красится
 * цветом маршрута (block/direct/proxy).
 */
private fun annotate(e: AppLog.Entry, accent: Color, routes: RouteColors): AnnotatedString {
    // Entries from the APP source always get the "T1s " prefix and never the E/W mark, because
    // that when branch is tested first.
    val text = e.text
    return buildAnnotatedString {
        when {
            e.source == AppLog.Source.APP -> withStyle(SpanStyle(color = accent, fontWeight = FontWeight.Bold)) { append("T1s ") }
            e.severity == AppLog.Severity.ERROR || e.severity == AppLog.Severity.WARNING ->
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                    append(if (e.severity == AppLog.Severity.ERROR) "E " else "W ")
                }
        }
        // Both searches use the last occurrence, so a bracket earlier in the text is ignored.
        val open = text.lastIndexOf(" [")
        val close = text.lastIndexOf(']')
        // Entries that are not ACCESS, or that lack a " [" followed later by "]", are appended
        // unchanged.
        if (e.severity != AppLog.Severity.ACCESS || open < 0 || close <= open) {
            append(text)
            return@buildAnnotatedString
        }
        // Последнее слово в скобках — тег выбранного маршрута.
        val tag = text.substring(open + 2, close).substringAfterLast(' ').lowercase()
        // A tag that matches none of the three prefixes keeps the brackets in the line's own
        // colour.
        val tagColor = when {
            tag.startsWith("block") -> routes.block
            tag.startsWith("direct") -> routes.direct
            tag.startsWith("proxy") -> routes.proxy
            else -> null
        }
        // Text up to and including the space before "[" is appended plain; the coloured span is
        // the bracketed tag with its brackets, then the tail after "]".
        append(text.substring(0, open + 1))
        if (tagColor != null) withStyle(SpanStyle(color = tagColor, fontWeight = FontWeight.SemiBold)) { append(text.substring(open + 1, close + 1)) }
        else append(text.substring(open + 1, close + 1))
        append(text.substring(close + 1))
    }
}

// Шапка экспорта: сборка, ядро, режим, подробность лога и состояние VPN.
private fun logHeader(coreVersion: String?, settings: AppSettings, vpn: VpnState): String = buildString {
    append(buildInfoLine()).append('\n')
    // The mode is read from DesktopStore.settings, while the log level comes from the `settings`
    // argument.
    append(
        "Ядро: ${coreVersion ?: "?"} · режим: ${DesktopStore.settings.value.mode.title}" +
            " · подробность: ${settings.logLevel.title}"
    ).append('\n')
    // The when covers each VpnState case by name, so a new state needs a branch here before this
    // compiles.
    val state = when (vpn) {
        is VpnState.Connected -> "подключён к «${vpn.serverName}»"
        VpnState.Connecting -> "подключается"
        VpnState.Stopping -> "отключается"
        is VpnState.Failed -> "ошибка — ${vpn.message}"
        VpnState.Disconnected -> "отключён"
    }
    append("VPN: $state").append('\n')
}

// Возвращает шапку и текст лога, очищенный редактором модели; экспорт идёт вне главного потока.
internal suspend fun exported(
    shown: List<AppLog.Entry>,
    vm: MainViewModel,
    coreVersion: State<String?>,
    settings: State<AppSettings>,
    vpn: State<VpnState>,
): Pair<String, String> {
    // The header also states which kinds of data the redactor hides.
    val head = logHeader(coreVersion.value, settings.value, vpn.value) +
        "Скрыты адреса и ключи серверов, ссылки подписок, HWID и IP-адреса.\n"
    // The redactor is obtained before the switch to the Default dispatcher, and only the export
    // itself runs there.
    val redactor = vm.logRedactor()
    // The head is passed to export and also returned, so clipped can put it back in front when it
    // has to cut the text.
    return head to withContext(Dispatchers.Default) { AppLog.export(shown, head, redactor) }
}

/** Текст для буфера обмена и сообщение о копировании; слишком длинный журнал — только его конец. */
internal fun clipped(head: String, text: String): Pair<String, String> =
    // Above COPY_LIMIT characters only the last COPY_LIMIT are kept, prefixed by the header and an
    // ellipsis line, so the newest entries survive. Nothing is cut when the length is exactly
    // COPY_LIMIT. The header stays whole and is not counted against the limit, so the copied text
    // can exceed COPY_LIMIT characters.
    if (text.length > COPY_LIMIT) {
        // Example: text of 200,000 characters keeps its last 150,000, with the header and an
        // ellipsis line in front.
        head + "\n\u2026\n" + text.takeLast(COPY_LIMIT) to
            "Скопирован конец журнала \u2014 целиком его можно сохранить в файл"
    } else {
        // Under the limit the exported text is returned as is, without adding the head again.
        text to "Журнал скопирован"
    }

/** Копирует журнал в буфер обмена; слишком длинный журнал — только его конец. */
private fun copyAll(
    scope: CoroutineScope,
    ui: PcUi,
    shown: List<AppLog.Entry>,
    vm: MainViewModel,
    coreVersion: State<String?>,
    settings: State<AppSettings>,
    vpn: State<VpnState>,
) {
    // Runs in the page's composition scope, so export and copy are dropped if the page leaves
    // first.
    scope.launch {
        val (head, text) = exported(shown, vm, coreVersion, settings, vpn)
        val (copied, done) = clipped(head, text)
        // ui.copy receives the text along with the message that says whether it was cut.
        ui.copy(copied, done)
    }
}

/** Сохраняет журнал в выбранный пользователем файл. */
private fun save(
    scope: CoroutineScope,
    vm: MainViewModel,
    shown: List<AppLog.Entry>,
    coreVersion: State<String?>,
    settings: State<AppSettings>,
    vpn: State<VpnState>,
) {
    scope.launch {
        // Locale.US keeps the timestamp digits ASCII in the suggested file name.
        val name = "t1s-log-" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date()) + ".txt"
        // If the dialog is cancelled, nothing is exported or written.
        val target = FilePicker.save("Сохранить журнал", name) ?: return@launch
        // Only the text of the export is written; the separate head is not needed here.
        val text = exported(shown, vm, coreVersion, settings, vpn).second
        // The write runs on the IO dispatcher; saveOk's result picks the success or failure
        // message.
        val ok = withContext(Dispatchers.IO) { saveOk(target, text) }
        // The message shows just the file name, not the full path.
        vm.message(if (ok) "Журнал сохранён: " + File(target).name else "Не удалось сохранить журнал")
    }
}

/** Кнопки заголовка страницы журнала: копирование, сохранение и очистка. */
@Composable
private fun RowScope.LogsHeaderActions(
    scope: CoroutineScope,
    coreVersion: State<String?>,
    settings: State<AppSettings>,
    vpn: State<VpnState>,
    shown: List<AppLog.Entry>,
    vm: MainViewModel,
    ui: PcUi,
    entries: MutableState<List<AppLog.Entry>?>,
) {
    // Copy and Save work on `shown`, the filtered entries, and are disabled when the filter leaves
    // none.
    PcButton("Копировать", { copyAll(scope, ui, shown, vm, coreVersion, settings, vpn) },
        icon = Icons.Rounded.ContentCopy, enabled = shown.isNotEmpty())
    PcButton("Сохранить\u2026", { save(scope, vm, shown, coreVersion, settings, vpn) },
        icon = Icons.Rounded.Save, enabled = shown.isNotEmpty())
    // Enabled only once a non-empty log has been read, and asks for confirmation before deleting.
    PcIconButton(Icons.Rounded.DeleteSweep, "Очистить журнал", {
        ui.confirm("Очистить журнал?", "Записи приложения и ядра Xray будут удалены.", "Очистить") {
            // The list is emptied first so the page clears at once; the loader keeps rereading the
            // log afterwards.
            entries.value = emptyList()
            AppLog.clear(DesktopApp.context)
        }
    }, enabled = !entries.value.isNullOrEmpty())
}

/** Подпись уровня подробности в списке выбора. */
internal fun logLevelLabel(level: LogLevel): String = level.title

/** Пояснение к уровню подробности под подписью. */
internal fun logLevelHint(level: LogLevel): String = level.description

@Composable
private fun BoxWithConstraintsScope.LogsToolbar(
    sourceState: MutableState<LogSource>,
    problemsState: MutableState<Boolean>,
    vm: MainViewModel,
    queryState: MutableState<String>,
    settingsState: State<AppSettings>
) {
    // Below 860 dp the source selector narrows from 330 to 260 dp and the search placeholder
    // shortens.
    val narrow = maxWidth < 860.dp

    // ── Toolbar: segmented source + problem chip ── search + level ─────
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Segments come from LogSource.entries in declaration order, each labelled with its title.
        PcSegmented(
            options = LogSource.entries.map { it to it.title },
            selected = sourceState.value,
            onSelect = { sourceState.value = it },
            modifier = Modifier.width(if (narrow) 260.dp else 330.dp)
        )
        Spacer(Modifier.width(10.dp))
        PcChip(
            "Только проблемы",
            problemsState.value,
            { problemsState.value = !problemsState.value },
            Icons.Rounded.Warning
        )
        Spacer(Modifier.width(10.dp))
        // The weighted inner row takes the remaining width and pushes search and level to the
        // right edge.
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            // fill = false lets the field shrink on narrow windows but never grow past 240 dp.
            PcSearchField(
                queryState.value,
                { queryState.value = it },
                placeholder = if (narrow) "Поиск" else "Найти в журнале",
                modifier = Modifier
                    .weight(1f, fill = false)
                    .widthIn(max = 240.dp)
            )
            Spacer(Modifier.width(8.dp))
            // A level change goes through vm.setLogLevel; the page subtitle reads the same
            // setting, so it updates too.
            PcSelect(
                settingsState.value.logLevel,
                LogLevel.entries,
                { logLevelLabel(it) },
                vm::setLogLevel,
                hint = { logLevelHint(it) }
            )
        }
    }
}

// Содержимое карточки журнала: спиннер, пока записи не загружены, заглушка, если строк нет,
// иначе список с полосой прокрутки; кнопка возврата к новым записям, когда следование выключено.
@Composable
private fun ColumnScope.LogsCardContent(
    rows: List<LogRow>,
    followConnection: NestedScrollConnection,
    listState: LazyListState,
    ui: PcUi,
    scope: CoroutineScope,
    lastIndex: Int,
    entries: MutableState<List<AppLog.Entry>?>,
    follow: MutableState<Boolean>,
) {
    Box(Modifier.fillMaxSize()) {
        // Three states: null shows a spinner, rows that are empty show a placeholder, and anything
        // else shows the list.
        when (val current = entries.value) {
            null ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Spinner(28.dp)
                }
            else -> when {
                rows.isEmpty() ->
                    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                        EmptyState(
                            Icons.AutoMirrored.Rounded.ReceiptLong,
                            if (current.isEmpty()) "Журнал пуст"
                            else "Нет подходящих записей",
                            if (current.isEmpty())
                                "Здесь появятся события приложения и сообщения ядра Xray: " +
                                    "подключения, ошибки, обновления подписок. Каждое соединение " +
                                    "(какой сайт, через VPN или напрямую) — на подробности «Подробно»."
                            else "Измените фильтр или строку поиска.",
                        )
                    }
                else -> {
                    // Both formatters are remembered, so each list item reuses them instead of
                    // creating its own.
                    val timeFormat = remember { SimpleDateFormat("HH:mm:ss", Locale.US) }
                    val fullFormat = remember { SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US) }

                    // nestedScroll hands this list's scroll events to followConnection.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().nestedScroll(followConnection),
                        state = listState,
                        contentPadding = PaddingValues(top = 4.dp, bottom = 10.dp),
                    ) {
                        // This extra item shifts every row index up by one, which is why lastIndex
                        // is rows.size.
                        item(contentType = "note") {
                            PrivacyNote()
                        }
                        // Separate content types for day and line rows let the lazy list reuse
                        // item compositions only between rows of the same kind.
                        items(rows.size, contentType = logsItemContentType({ if (it is LogRow.Day) "day" else "line" }, rows)) { index ->
                            logsItem(rows, index, timeFormat, ui, fullFormat)
                        }
                    }
                    // The scrollbar shares listState with the list, so it tracks and drives the
                    // same scroll position.
                    VerticalScrollbar(
                        rememberScrollbarAdapter(listState),
                        Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(horizontal = 2.dp, vertical = 6.dp),
                    )
                }
            }
        }

        // The jump button is shown only while following is off and there is something to jump to.
        if (!follow.value && rows.isNotEmpty()) {
            PcButton(
                text = "К новым записям",
                onClick = {
                    scope.launch {
                        // Following is switched on before the animation, so rows that arrive
                        // during it also scroll to the end.
                        follow.value = true
                        listState.animateScrollToItem(lastIndex)
                    }
                },
                modifier = Modifier.align(Alignment.BottomEnd).padding(end = 22.dp, bottom = 16.dp),
                kind = ButtonKind.Primary,
                icon = Icons.Rounded.ArrowDownward,
            )
        }
    }
}

/**
 * Turns a per-item content-type function into the per-index form that items() expects.
 */
private fun <T> logsItemContentType(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? =
    { index -> contentType(items[index]) }

@Composable
private fun LazyItemScope.logsItem(
    items: List<LogRow>,
    index: Int,
    timeFormat: SimpleDateFormat,
    ui: PcUi,
    fullFormat: SimpleDateFormat,
) {
    // Day rows become headings, and line rows become LogLine with a short time and a copy action.
    when (val r = items[index]) {
        is LogRow.Day -> DayLabel(r.time)
        is LogRow.Line -> {
            val e = r.entry
            // The row shows only HH:mm:ss; the full timestamp format is used only when copying.
            val ts = timeFormat.format(Date(e.time))
            // The copy lambda is rebuilt only when the row, ui or formatter changes.
            val copy = remember(r, ui, fullFormat) { logCopyAction(r, ui, fullFormat) }
            LogLine(e, ts, copy)
        }
    }
}

/** Строка журнала целиком, как в экспорте: время, уровень, источник и текст через пробел. */
internal fun logLineText(e: AppLog.Entry, fullFormat: SimpleDateFormat): String = buildString {
    // Produces, for example, "<date> 12:03:04.567 W <source> text", with the severity letter and
    // source title from the entry.
    append(fullFormat.format(Date(e.time)))
    append(" ").append(e.severity.letter)
    append(" ").append(e.source.title)
    append(" ").append(e.text)
}

/**
 * Only line rows may be passed; a Day row fails the cast when the action runs. Each copied line
 * goes through the view model's redactor.
 */
private fun logCopyAction(row: LogRow, ui: PcUi,
                          fullFormat: SimpleDateFormat): () -> Unit = {
    val e = (row as LogRow.Line).entry
    ui.copy(ui.vm.logRedactor().apply(logLineText(e, fullFormat)), "Строка скопирована")
}

// Context menu of a log line with a "Copy" action. Dismissing the menu or
// picking the action clears `menuAt`.
@Composable
private fun LogLineMenu(menuAt: MutableState<Offset?>, onCopy: () -> Unit) {
    // Remembered once; menuAt is itself remembered, so this lambda stays valid.
    val close = remember { { menuAt.value = null } }
    // The menu is always open while composed; LogLine closes it by setting menuAt to null, which
    // stops composing it.
    PcMenu(open = true, onDismissRequest = close,
        offset = DpOffset(0.dp, 0.dp)) {
        // The menu is closed before the copy runs.
        PcMenuItem("Копировать строку", remember(onCopy) {
            { menuAt.value = null; onCopy() }
        }, Icons.Rounded.ContentCopy)
    }
}
