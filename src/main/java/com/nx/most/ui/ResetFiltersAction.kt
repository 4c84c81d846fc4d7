/*
 * Wraps four Compose state holders in a no-argument callable. Each call hands them to
 * resetFilters, so the reset can be passed wherever a plain click lambda is expected.
 */
package com.nx.most.ui

import androidx.compose.runtime.MutableState

private class ResetFiltersAction(
    private val query: MutableState<String>,
    private val onlyFavorites: MutableState<Boolean>,
    private val onlyAlive: MutableState<Boolean>,
    private val protocols: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() = resetFilters(query, onlyFavorites, onlyAlive, protocols)
}
