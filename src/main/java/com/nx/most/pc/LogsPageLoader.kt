package com.nx.most.pc

import androidx.compose.runtime.MutableState
import com.nx.most.AppLog
import com.nx.most.desktop.DesktopApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first

// Перечитываем лог, затем ждём следующего изменения, но не дольше секунды.
private suspend fun LogsPageLoader(entries: MutableState<List<AppLog.Entry>>) {
    // One reader is kept across the loop, so each pass can return only what changed, or null when
    // nothing did.
    val reader = AppLog.Reader(DesktopApp.context)
    while (true) {
        withContext(Dispatchers.IO) { reader.update() }?.let {
            entries.value = it
        }
        // drop(1) skips the value the flow already holds; a timeout simply ends the wait and the
        // log is reread anyway.
        withTimeoutOrNull(1000) { AppLog.changes.drop(1).first() }
    }
}
