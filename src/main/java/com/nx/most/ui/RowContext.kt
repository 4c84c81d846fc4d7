/*
 * Per-row inputs shared by the server row actions: the selection, connection, test and favorite
 * state, latencies, and the view model they call.
 */
package com.nx.most.ui

internal class RowContext(
    val selectedId: String?,
    val connectedId: String?,
    val testing: Set<String>,
    val favoriteIds: Set<String>,
    val latencies: Map<String, Int>,
    val vm: MainViewModel
)
