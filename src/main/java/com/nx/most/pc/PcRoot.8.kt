package com.nx.most.pc

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
private fun NavItem(
    page: Page,
    selected: Boolean,
    thorBusy: Boolean,
    thorFailed: Boolean,
    torrentCount: Int,
    compact: Boolean,
    onClick: () -> Unit,
) {
    val pc = pcc()
    // One source is shared by hoverable and clickable so the hover state read below reflects the
    // same pointer that clicks.
    val src = remember { MutableInteractionSource() }
    val hovered by src.collectIsHoveredAsState()
    val wantBadge = true
    // Badge priority is failure over torrent count over busy, so a failed state always shows red
    // even while torrents are listed.
    val badge: Color? = when {
        !wantBadge -> null
        thorFailed -> pc.red
        torrentCount > 0 -> pc.text.copy(alpha = 0.70f)
        thorBusy -> pc.accent
        else -> null
    }

    // Clip comes before background so the fill takes the rounded shape; with indication set to
    // null, the selected and hover fills are the only visual feedback.
    Box(
        Modifier
            .then(
                if (compact) Modifier.size(width = 48.dp, height = 40.dp)
                else Modifier.fillMaxWidth().height(40.dp),
            )
            .clip(RoundedCornerShape(8.dp))
            .background(
                when {
                    // Selected wins over hovered, so hovering the current tab does not change its
                    // colour.
                    selected -> pc.selected
                    hovered -> pc.hover
                    else -> androidx.compose.ui.graphics.Color.Transparent
                },
            )
            .hoverable(src)
            .clickable(
                interactionSource = src,
                indication = null,
                role = Role.Tab,
                onClick = onClick,
            )
            .semantics { contentDescription = page.title },
    ) {
        // The accent bar is drawn before the Row, so the icon and title paint over it where they
        // overlap.
        if (selected) {
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .width(3.dp)
                    .height(18.dp)
                    .clip(CircleShape)
                    .background(pc.accent),
            )
        }
        Row(
            Modifier
                .fillMaxSize()
                .padding(
                    start = if (compact) 0.dp else 14.dp,
                    end = 12.dp,
                ),
            horizontalArrangement = if (compact) Arrangement.Center else Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The contentDescription is null because the enclosing Box already exposes page.title
            // to accessibility.
            Icon(
                page.icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (selected) pc.text else pc.muted,
            )
            if (!compact) {
                Spacer(Modifier.width(13.dp))
                Text(
                    page.title,
                    modifier = Modifier.weight(1f),
                    color = pc.text,
                    maxLines = 1,
                    style = if (selected) PcType.bodyMedium else PcType.body,
                )
                badge?.let {
                    StatusDot(
                        color = it,
                        size = 8.dp,
                    )
                }
            }
        }
        // In compact mode the badge is drawn over the top-end corner of the item.
        badge?.takeIf { compact }?.let {
            StatusDot(
                color = it,
                size = 8.dp,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 7.dp, end = 9.dp),
            )
        }
    }
}

@Composable
private fun NxSectionMark(
    color: Color,
    modifier: Modifier = Modifier,
) {
    // fillMaxSize centres the mark in whatever bounds the caller's modifier gives.
    Box(modifier.fillMaxSize()) {
        Box(
            Modifier
                .align(Alignment.Center)
                .size(width = 6.dp, height = 1.25.dp)
                .clip(RoundedCornerShape(1.dp))
                .background(color.copy(alpha = 0.86f)),
        )
        // The two 9dp strokes sit 3dp either side of the 6dp bar and lean ±50°. Rotation happens
        // after sizing, so only drawing turns, not layout.
        Box(
            Modifier
                .align(Alignment.Center)
                .offset(x = (-3).dp)
                .size(width = 1.25.dp, height = 9.dp)
                .rotate(50f)
                .clip(RoundedCornerShape(1.dp))
                .background(color),
        )
        Box(
            Modifier
                .align(Alignment.Center)
                .offset(x = 3.dp)
                .size(width = 1.25.dp, height = 9.dp)
                .rotate(-50f)
                .clip(RoundedCornerShape(1.dp))
                .background(color),
        )
    }
}

@Composable
private fun TopbarAction(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val pc = pcc()
    Box(
        Modifier
            .height(30.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) pc.selected else pc.hover)
            .clickable(onClick = onClick)
            .padding(horizontal = 11.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (selected) pc.text else pc.muted,
            style = PcType.label,
        )
    }
}
