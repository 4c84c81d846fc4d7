package com.nx.most.pc

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.nx.most.data.LogLevel
import com.nx.most.ui.MainViewModel

@Composable
private fun BoxWithConstraintsScope.logsPageBoxContent(
    sourceState: MutableState<LogSource>,
    problemsState: MutableState<Boolean>,
    vm: MainViewModel,
    queryState: MutableState<String>,
    settingsState: State<AppSettings>
) {
    // Below 860 dp the segmented control narrows from 330 to 260 dp and the search placeholder
    // shortens.
    val narrow = maxWidth < 860.dp

    // ── Toolbar: segmented source + problem chip ── search + level ─────
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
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
        // The inner row takes all width left after the segmented control and chip, and
        // right-aligns its contents so search and level sit at the far edge.
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            // With fill = false the search field shrinks when space is tight but never stretches
            // past 240 dp, leaving room for the level select.
            PcSearchField(
                queryState.value,
                { queryState.value = it },
                placeholder = if (narrow) "Поиск" else "Найти в журнале",
                modifier = Modifier
                    .weight(1f, fill = false)
                    .widthIn(max = 240.dp)
            )
            Spacer(Modifier.width(8.dp))
            // The level shown comes from settings, while a pick goes through the view model; the
            // select updates only once settings change.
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
