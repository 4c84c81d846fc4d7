package com.nx.most.ui

import com.nx.most.AppLog
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first

// Ждёт следующего изменения журнала, пропуская текущее значение
internal suspend fun awaitLogChange(): Long = AppLog.changes.drop(1).first()
