/*
 * Quit action that hands its ApplicationScope to mostApplicationQuit on each invoke.
 */
package com.nx.most.desktop

import androidx.compose.ui.window.ApplicationScope

internal class QuitFromMenu(private val scope: ApplicationScope) : () -> Unit {
  override fun invoke() = mostApplicationQuit(scope)
}
