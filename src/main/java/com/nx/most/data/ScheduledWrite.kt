package com.nx.most.data

import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

internal suspend fun runScheduledWrite(delayMs: Long, s: Store.Session, name: String) {
    delay(delayMs)
    // The job is captured so the later cleanup can tell whether the pending entry is still this
    // job's.
    val self = currentCoroutineContext()[Job]
    Store.writeLock.withLock {
        // A session replaced during the delay gets no write.
        if (Store.session === s) Store.write(s.dir, name, Store.encode(name))
    }
    // Only clear the pending entry if it still belongs to this job
    synchronized(Store.pending) {
        if (Store.pending[name] === self) Store.pending.remove(name)
    }
}
