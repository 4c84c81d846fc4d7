/*
 * Turns a content-type function over rows into a lookup by list index.
 */
package com.nx.most.ui

internal class ItemContentTypeFunction(
    private val contentType: (LogRow) -> Any?,
    private val items: List<LogRow>

) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
