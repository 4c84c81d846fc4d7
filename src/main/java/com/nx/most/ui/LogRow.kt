/*
 * Log rows: a Day holding a time, or a Line wrapping an AppLog entry.
 */
package com.nx.most.ui

import com.nx.most.AppLog

internal sealed interface LogRow {
    data class Day(val time: Long) : LogRow
    data class Line(val entry: AppLog.Entry) : LogRow
}
