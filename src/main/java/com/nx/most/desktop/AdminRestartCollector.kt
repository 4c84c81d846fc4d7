/*
 * Watches VPN events and ignores all but NeedAdmin, which shows the desktop window first and then
 * sets the admin-restart modal.
 */
package com.nx.most.desktop

import com.nx.most.pc.Modal
import com.nx.most.pc.PcUi
import com.nx.most.vpn.VpnEvent

import kotlinx.coroutines.flow.FlowCollector

internal class AdminRestartCollector(private val ui: PcUi) : FlowCollector<VpnEvent> {
  override suspend fun emit(value: VpnEvent) {
    if (value == VpnEvent.NeedAdmin) {
      DesktopWindow.show()
      ui.modal = Modal.AdminRestart
    }
  }
}
