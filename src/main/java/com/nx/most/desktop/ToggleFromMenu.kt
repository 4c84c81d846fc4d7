/*
 * Each invoke passes the stored Application, ui and vm to mostApplicationToggle, the same call the
 * tray and window toggles make.
 */
package com.nx.most.desktop

import android.app.Application

import com.nx.most.pc.PcUi
import com.nx.most.ui.MainViewModel

internal class ToggleFromMenu(
  private val ctx: Application,
  private val ui: PcUi,
  private val vm: MainViewModel
) : () -> Unit {
  override fun invoke() = mostApplicationToggle(ctx, ui, vm)
}
