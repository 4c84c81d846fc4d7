package com.nx.most.ui

import androidx.compose.runtime.MutableState
import com.nx.most.AppLog
import kotlinx.coroutines.withTimeoutOrNull

// Читаем журнал, кладём в стейт и ждём изменения не дольше секунды, пока корутину не отменят
internal suspend fun refreshLogs(reader: AppLog.Reader, entries: MutableState<List<AppLog.Entry>>) {
    while (true) {
        val list = readLogs(reader)
        if (list != null) entries.value = list
        // A null read keeps the previous list. The timeout forces a reread at least once per
        // second even without a change signal.
        withTimeoutOrNull(1000L) { awaitLogChange() }
    }
}
