package com.nx.most.pc

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.nx.most.ui.MainViewModel
import com.nx.most.ui.Tab

// ── Root ──────────────────────────────────────────────────────────────────────

@Composable
fun PcRoot(vm: MainViewModel, startTab: Tab) {
    val pc = localPc.current
    val vpn by vm.vpnState.collectAsStateWithLifecycle()
    val pending by vm.pendingImport.collectAsStateWithLifecycle()
    val openTab by vm.openTab.collectAsStateWithLifecycle()

    val tab = useState(startTab)
    // Keyed on startTab, so the speed test starts only when the screen opens on SPEED (or startTab
    // changes), never when the user picks SPEED in the sidebar.
    LaunchedEffect(startTab) { if (startTab == Tab.SPEED) vm.runSpeedTest() }
    LaunchedEffect(openTab) {
        if (openTab != null) {
            // Any non-null request switches to INFO, whatever tab it names. Consuming resets
            // openTab to null so a later identical request changes the key and fires again.
            tab.value = Tab.INFO; vm.consumeOpenTab()
        }
    }

    Column(Modifier.fillMaxSize().background(pc.bg)) {
        PcTopBar(vm)
        Row(Modifier.fillMaxSize()) {
            Sidebar(tab.value, vpn.running, vm) { tab.value = it }
            Box(Modifier.width(1.dp).fillMaxHeight().background(pc.hairline))
            Box(Modifier.fillMaxSize()) {
                TabContent(tab.value, vm)
                // VPN toast overlay
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
                    PcVpnToast(vpn, Modifier.padding(bottom = 10.dp))
                }
            }
        }
    }

    // Drawn after the Column so the modal sits above the whole layout. Dismissing clears
    // pendingImport, which removes it.
    pending?.let { PcImportModal(it, vm) { vm.clearPendingImport() } }
}

// ── Tab content (fade transition) ─────────────────────────────────────────────

@Composable
private fun TabContent(tab: Tab, vm: MainViewModel) {
    // Fade-in (240 ms) and fade-out (180 ms) run together, so the outgoing tab finishes fading
    // before the new one is fully shown.
    AnimatedContent(tab, transitionSpec = { fadeIn(tween(240)) togetherWith fadeOut(tween(180)) },
        modifier = Modifier.fillMaxSize()) { t ->
        when (t) {
            Tab.INFO -> AppInfoScreen()
            Tab.DASHBOARD -> DashboardScreen(vm)
            Tab.SERVERS -> ServerListScreen(vm)
            Tab.SPEED -> SpeedTestScreen(vm)
            Tab.SETTINGS -> SettingsScreen(vm)
            Tab.APP_ROUTER -> AppRouterScreen(vm)
        }
    }
}

// ── Small reusable ────────────────────────────────────────────────────────────

@Composable
fun Pill(text: String, color: Color, icon: ImageVector? = null) {
    Row(
        Modifier.clip(RoundedCornerShape(6.dp)).background(color.copy(.13f))
            .padding(horizontal = 7.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (icon != null) { Icon(icon, null, Modifier.size(12.dp), tint = color); Spacer(Modifier.width(4.dp)) }
        Text(text, color = color, maxLines = 1, style = PcType.caption.copy(fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold))
    }
}

@Composable
fun Spinner(size: Dp = 16.dp, color: Color = localPc.current.muted) {
    CircularProgressIndicator(
        Modifier.size(size), color = color, strokeWidth = if (size < 20.dp) 2.dp else 2.5.dp
    )
}

// ── Sidebar ───────────────────────────────────────────────────────────────────

private data class NavItem(val tab: Tab, val icon: ImageVector, val label: String)
