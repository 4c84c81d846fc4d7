/*
 * Encodes and writes each named entry into the session directory under the write lock.
 */
package com.nx.most.data

import kotlinx.coroutines.sync.withLock

internal suspend fun flushNowSession(s: Store.Session, names: List<String>) {
    Store.writeLock.withLock {
        // Does nothing if another session has since become current.
        if (Store.session === s) {
            names.forEach { name -> Store.write(s.dir, name, Store.encode(name)) }
        }
    }
}
