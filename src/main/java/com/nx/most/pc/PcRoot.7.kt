package com.nx.most.pc

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.nx.most.vpn.VpnState

// Root layout content: a sidebar (compact below 1040.dp of width) beside the
// current page, with the toast host anchored at the bottom of the page area.
@Composable
private fun BoxWithConstraintsScope.PcRootContent(
    ui: PcUi,
    onToggleVpn: () -> Unit,
    vpnDelegate: State<VpnState>,
    toasts: SnackbarHostState
) {
    // maxWidth comes from the enclosing BoxWithConstraints, so the compact switch follows resizes.
    val compact = maxWidth < 1040.dp
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Reading value here recomposes this content on every VPN state change.
        Sidebar(ui, compact, vpnDelegate.value, onToggleVpn)
        // weight(1f) gives the page all width the sidebar leaves, so the sidebar keeps its own
        // size.
        Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
            when (ui.page) {
                Page.CONNECT -> ConnectPage(ui, onToggleVpn)
                Page.SUBSCRIPTIONS -> SubscriptionsPage(ui)
                Page.SETTINGS -> SettingsPage(ui)
                Page.LOGS -> LogsPage(ui)
            }
            // Declared after the page so it draws above it; inside this Box it aligns to the page
            // area's bottom, not the whole window.
            SnackbarHost(
                toasts,
                Modifier.align(Alignment.BottomCenter).padding(start = 24.dp, end = 24.dp, bottom = 22.dp),
            ) { data -> Toast(data.visuals.message) }
        }
    }
}

private fun Modifier.navItemDescription(page: Page): Modifier = semantics { contentDescription = page.title }
