package com.nx.most.pc

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nx.most.vpn.VpnState

// Navigation column: the app logo or title, the page items, and the status area
// for the expanded or compact layout.
@Composable
private fun Sidebar(ui: PcUi, compact: Boolean, vpn: VpnState, onToggleVpn: () -> Unit) {
    val pc = LocalPc.current
    // Collecting as state recomposes the sidebar when subscriptions change, so the badge stays
    // current.
    val subs by ui.vm.subscriptions.collectAsState()
    val subsBadge = subscriptionsBadge(subs, pc)
    // In compact mode the content width is 72 - 12 - 12 = 48dp, with equal side padding so
    // centered items stay centered. Expanded mode uses a smaller end padding.
    Column(
        Modifier.width(if (compact) 72.dp else 236.dp).fillMaxHeight()
            .background(pc.sidebar)
            .padding(start = 12.dp, top = 14.dp, end = if (compact) 12.dp else 8.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = if (compact) Alignment.CenterHorizontally else Alignment.Start
    ) {
        Row(
            Modifier.height(44.dp).padding(start = if (compact) 0.dp else 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Compact mode shows the 30dp icon, which fits the 48dp content width, instead of the
            // title text.
            if (compact) {
                Image(
                    painter = painterResource("icon.png"),
                    contentDescription = "T1s",
                    modifier = Modifier.size(30.dp).clip(RoundedCornerShape(8.dp))
                )
            } else {
                Text(
                    "T1s", color = pc.text,
                    style = PcType.heading.copy(fontSize = 21.sp, fontWeight = FontWeight.ExtraBold)
                )
            }
        }
        Spacer(Modifier.height(18.dp))
        Column(Modifier, verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
            // Items appear in the declaration order of Page.
            for (p in Page.entries) {
                // Only the subscriptions item gets a badge. Clicking an item sets ui.page, which
                // also drives the selected highlight.
                NavItem(p, selected = ui.page == p, compact = compact,
                    badge = if (p == Page.SUBSCRIPTIONS) subsBadge else null) { ui.page = p }
            }
        }
        // The weighted spacer takes all leftover height, which pins the status area to the bottom;
        // this relies on the column filling the full height.
        Spacer(Modifier.weight(1f))
        if (compact) CompactStatus(vpn, onToggleVpn) else StatusCard(ui, vpn, onToggleVpn)
        if (!compact) {
            Text(
                "Версия 1.1.3", color = pc.faint, style = PcType.caption,
                modifier = Modifier.padding(start = 10.dp, top = 12.dp)
            )
        }
    }
}
