/*
 * Renders one row of a lazy list by its index: a day row becomes a DayLabel, and a log line
 * becomes a LogLine showing its time in timeFormat plus a copy action.
 */
package com.nx.most.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback
import java.text.SimpleDateFormat
import java.util.Date

internal class ItemContent(
        private val items: List<LogRow>,
    private val timeFormat: SimpleDateFormat,
    private val haptic: HapticFeedback,
        private val vm: MainViewModel,
    private val fullFormat: SimpleDateFormat
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        when (val row = items[index]) {
            is LogRow.Day -> DayLabel(row.time)
            is LogRow.Line -> LogLine(row.entry, timeFormat.format(Date(row.entry.time)), remember(haptic, row, vm, fullFormat) {
                copyLogLine(row, haptic, vm, fullFormat)
            })
        }
    }
}
