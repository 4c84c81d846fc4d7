package com.nx.most.ui

import com.nx.most.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Читает свежие записи журнала на IO-диспетчере
internal suspend fun readLogs(reader: AppLog.Reader): List<AppLog.Entry>? =
    withContext(Dispatchers.IO) { reader.update() }
