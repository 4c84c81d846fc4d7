/*
 * Turns a key function over rows into a lookup by list index.
 */
package com.nx.most.ui

internal class ItemKeyFunction(
        private val key: (LogRow) -> Any,
    private val items: List<LogRow>

    ) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
