package com.nx.most.pc

/**
 * Index must lie within items; each row's key should be unique.
 */
internal fun <T> logsItemKey(key: (T) -> Any, items: List<T>): (Int) -> Any = { index -> key(items[index]) }
