/*
 * Orders files by name in reverse, so later-sorting names come first.
 */
package com.nx.most.data

import java.io.File

private class BackupFileComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        return (b.name.compareTo(a.name))
    }
}
