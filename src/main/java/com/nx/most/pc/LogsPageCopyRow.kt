package com.nx.most.pc

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Only valid for LogRow.Line; any other row fails the cast.
 */
private fun LogsPageCopyRow(row: LogRow, ui: PcUi,
                            fullFormat: SimpleDateFormat): () -> Unit = {
    val e = (row as LogRow.Line).entry
    ui.copy(
        buildString {
            // Full timestamp, severity letter, source title and text, joined by single spaces.
            append(fullFormat.format(Date(e.time)))
            append(" ").append(e.severity.letter)
            append(" ").append(e.source.title)
            append(" ").append(e.text)
        },
        "Строка скопирована",
    )
}
