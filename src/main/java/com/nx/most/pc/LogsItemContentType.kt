package com.nx.most.pc

/**
 * Maps a list index to that row's content type; null is allowed.
 */
internal fun <T> logsItemContentType(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? =
    { index -> contentType(items[index]) }
