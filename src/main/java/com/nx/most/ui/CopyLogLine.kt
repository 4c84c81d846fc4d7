package com.nx.most.ui

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.nx.most.AppLog
import com.nx.most.pc.logLineText
import java.text.SimpleDateFormat

/**
 * The cast throws for any row that is not LogRow.Line. The copied text is the full timestamp,
 * severity letter, source title and message, separated by spaces, with secrets hidden as in copy-all.
 */
internal fun copyLogLine(
    row: LogRow,
    haptic: HapticFeedback,
    vm: MainViewModel,
    fullFormat: SimpleDateFormat,
): () -> Unit = {
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    val e = (row as LogRow.Line).entry
    vm.copy("Строка журнала", vm.logRedactor().apply(logLineText(e, fullFormat)))
}
