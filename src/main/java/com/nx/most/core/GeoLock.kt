package com.nx.most.core

import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Geo directory lock shared across processes: a file lock on `.lock` inside
 * the directory, guarded by an in-process lock so nested calls on the same
 * thread don't try to take the file lock twice.
 */
internal object GeoLock {
    private val local = ReentrantLock()

    /**
     * Reentrant on one thread only; other threads in this process wait on the local lock before
     * reaching the file lock.
     */
    fun <T> hold(dir: File, block: () -> T): T {
        local.withLock {
            // Nested on this thread: the file lock is already held.
            if (local.holdCount > 1) return block()
            dir.mkdirs()
            return RandomAccessFile(File(dir, ".lock"), "rw").use { raf ->
                val lock = raf.channel.lock()
                try {
                    block()
                } finally {
                    // Release failures are ignored so they cannot mask an exception from the
                    // block; closing the file also drops the lock.
                    runCatching { lock.release() }
                }
            }
        }
    }
}
