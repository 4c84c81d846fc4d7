package com.nx.most.pc

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nx.most.AppLog
import com.nx.most.data.ServerFilter
import com.nx.most.util.plural
import java.util.ArrayList
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun LogsPage(ui: PcUi) {
    val vm = ui.vm
    val settings by vm.settings.collectAsState()
    val coreVersion by vm.coreVersion.collectAsState()
    val vpn by vm.vpnState.collectAsState()
    /** null — журнал ещё не прочитан. */
    var entries by remember { mutableStateOf<List<AppLog.Entry>?>(null) }
    var source by remember { mutableStateOf(LogSource.ALL) }
    var problemsOnly by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            val all = AppLog.readAll()
            // The list is read on IO, but the state is assigned on Main.
            withContext(Dispatchers.Main) { entries = all }
        }
    }

    // A blank query yields no words, so the text filter passes every entry.
    val words = remember(query) { ServerFilter.normalize(query).split(' ').filter { it.isNotEmpty() } }
    val shown = remember(entries, source, problemsOnly, words) {
        (entries ?: emptyList()).filter { e ->
            (source == LogSource.ALL || (source == LogSource.APP) == (e.source == AppLog.Source.APP)) &&
                (!problemsOnly || e.severity >= AppLog.Severity.WARNING) &&
                (words.isEmpty() || ServerFilter.normalize(e.text).let { t -> words.all { t.contains(it) } })
        }
    }
    val rows = remember(shown) { logRows(shown) }
    val lastIndex = rows.size
    val followState = remember { mutableStateOf(true) }
    val followConnection = remember { object : androidx.compose.ui.input.nestedscroll.NestedScrollConnection {
        override fun onPreScroll(available: Offset, source: androidx.compose.ui.input.nestedscroll.NestedScrollSource): Offset {
            // A positive y means a drag toward older entries, so it stops auto-following. It
            // returns Zero so the list still receives the whole scroll.
            if (available.y > 0) followState.value = false
            return Offset.Zero
        }
    } }
    LaunchedEffect(listState) {
        // Reaching the bottom, where the list cannot scroll forward, turns following back on.
        snapshotFlow { listState.canScrollForward }.collect { if (!it) followState.value = true }
    }
    LaunchedEffect(rows) {
        // This jumps to the end only while following, so new rows do not pull the user away from
        // older entries they are reading.
        if (followState.value && rows.isNotEmpty()) listState.scrollToItem(lastIndex)
    }
    Column(
        Modifier
            .fillMaxSize()
            .padding(start = 28.dp, top = 20.dp, end = 20.dp, bottom = 20.dp),
    ) {
        val severity = settings.logLevel.title
        PageHeader(
            "Журнал",
            "$severity${if (entries != null) " · " + plural(shown.size, "запись", "записи", "записей") else ""}",
            actions = { pageHeaderActions(scope, coreVersion, settings, vpn, shown, vm, ui, entries) { entries = it } },
        )
        Spacer(Modifier.height(14.dp))
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            searchBarContent(source, problemsOnly, vm, query, settings, { source = it }, { problemsOnly = it }) { query = it }
        }
        Spacer(Modifier.height(12.dp))
        PcCard(Modifier.weight(1f).fillMaxWidth()) {
            listContent(rows, followConnection, listState, ui, scope, lastIndex, { entries = it }) { followState.value = it }
        }
    }
}

private const val COPY_LIMIT = 150000

private val LogText = PcType.mono.copy(fontSize = 12.sp, lineHeight = 17.sp)

/** Вставляет строку-заголовок дня перед первой записью каждого нового дня. */
private fun logRows(entries: List<AppLog.Entry>): List<LogRow> {
    // The extra 4 slots leave room for a few day headers before the list has to grow.
    val rows = ArrayList<LogRow>(entries.size + 4)
    // -1 never equals a real key, so the first entry always gets a day header.
    var day = -1
    val calendar = Calendar.getInstance()
    for (entry in entries) {
        calendar.timeInMillis = entry.time
        // The key packs the year and the day of the year into one number, using the default time
        // zone. Day of year is at most 366, so keys never collide; for example, day 45 of 2024
        // gives 2024045.
        val key = calendar.get(Calendar.YEAR) * 1_000 + calendar.get(Calendar.DAY_OF_YEAR)
        if (key != day) {
            rows.add(LogRow.Day(entry.time))
            day = key
        }
        rows.add(LogRow.Line(entry))
    }
    return rows
}
