/*
 * Refreshes the logs state from a single reader while the lifecycle is at least STARTED, and
 * cancels the refresh loop on stop.
 */
package com.nx.most.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.nx.most.AppLog

// Обновляет журнал, пока жизненный цикл не ниже STARTED
internal suspend fun observeLogs(
    context: Context,
    lifecycle: Lifecycle,
    logs: MutableState<List<AppLog.Entry>>,
) {
    // Built once, so every restart after a stop reuses this reader.
    val logsReader = AppLog.Reader(context)
    lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { refreshLogs(logsReader, logs) }
}
