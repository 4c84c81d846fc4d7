package com.nx.most.core

import android.content.Context
import com.nx.most.data.GeoTags
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

/**
 * Delete extra geo files that [keep] no longer lists, prune their meta rows,
 * and invalidate the core's geo data when anything was removed. Takes the geo
 * lock itself and evaluates [keep] under it.
 */
internal suspend fun pruneGeoFiles(app: Context, keep: () -> Set<String>) {
    // The in-process geo lock is taken before the directory file lock, and every path here takes
    // them in that order.
    GeoFiles.lock.withLock {
        val dir = GeoFiles.dir(app)
        // Evaluated under the lock, so the kept set matches what is on disk.
        val live = keep()
        val removed = GeoLock.hold(dir) {
            // An extra geo file name that nothing keeps.
            fun unused(name: String): Boolean =
                GeoTags.EXTRA_FILE.matches(name) && name !in live
            val meta = GeoFiles.readMeta(dir).files.toMutableMap()
            val dead = dir.listFiles { f -> unused(f.name) } ?: emptyArray()
            // A failed delete is not checked, so the file stays on disk but still counts as
            // removed.
            dead.forEach { it.delete() }
            // Meta rows whose file is already gone are pruned as well.
            val orphans = meta.keys.filter { unused(it) }
            orphans.forEach { meta.remove(it) }
            // Meta is rewritten only when rows were dropped, so deleting files alone leaves it
            // untouched.
            if (orphans.isNotEmpty()) GeoFiles.writeMeta(dir, GeoFiles.Meta(meta))
            dead.isNotEmpty() || orphans.isNotEmpty()
        }
        if (removed) {
            // Runs after the file lock is released but still under the geo lock.
            Core.invalidateGeo()
            // Refresh the status with the pruned meta.
            GeoFiles._status.update {
                it.copy(files = GeoFiles.readMeta(dir).files)
            }
        }
    }
}
