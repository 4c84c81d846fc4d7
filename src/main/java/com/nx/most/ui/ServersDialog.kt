/*
 * Closed set of four server-list dialogs. Only DeleteSubscription carries data, so any exhaustive
 * when must handle all four.
 */
package com.nx.most.ui

import com.nx.most.data.Subscription

internal sealed interface ServersDialog {
    data object AddSubscription : ServersDialog
    data object PasteLinks : ServersDialog
    data object DeleteAll : ServersDialog
    data class DeleteSubscription(val sub: Subscription) : ServersDialog
}
