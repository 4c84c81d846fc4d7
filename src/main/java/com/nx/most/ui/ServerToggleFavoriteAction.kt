/*
 * Callable that toggles one server's favorite state through the row's view model, using its id.
 */
package com.nx.most.ui

import com.nx.most.data.ServerProfile

internal class ServerToggleFavoriteAction(private val row: RowContext, private val server: ServerProfile) : () -> Unit {
    override fun invoke() = row.vm.toggleFavorite(server.id)
}
