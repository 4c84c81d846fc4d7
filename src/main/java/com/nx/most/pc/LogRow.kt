package com.nx.most.pc

import com.nx.most.AppLog

/** Строка ленты лога — событие либо разделитель дней. */
internal sealed interface LogRow {
    /**
     * Day holds a timestamp marking where a new day starts in the feed.
     */
    data class Day(val time: Long) : LogRow
    data class Line(val entry: AppLog.Entry) : LogRow
}
