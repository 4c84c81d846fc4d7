package com.nx.most.pc

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.text.SimpleDateFormat
import java.util.Date

@Composable
internal fun LazyItemScope.logsItem(
    items: List<LogRow>,
    index: Int,
    timeFormat: SimpleDateFormat,
    ui: PcUi,
    fullFormat: SimpleDateFormat,
) {
    when (val r = items[index]) {
        is LogRow.Day -> DayLabel(r.time)
        is LogRow.Line -> {
            val e = r.entry
            val ts = timeFormat.format(Date(e.time))
            // Rebuilt only when row, ui or fullFormat changes; the short timestamp is reformatted
            // on every recomposition.
            val copy = remember(r, ui, fullFormat) { logCopyAction(r, ui, fullFormat) }
            LogLine(e, ts, copy)
        }
    }
}
