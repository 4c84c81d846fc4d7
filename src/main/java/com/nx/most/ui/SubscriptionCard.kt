/*
 * Renders one subscription as a Compose card. The card has a header row that toggles expansion,
 * refreshes and opens a copy/delete menu, then an optional traffic bar, a wrapping row of info
 * pills, an announcement box and the last error. All data comes from the passed Subscription and
 * the caller's flags. The only local state is the menu's open flag and the announcement's expanded
 * and clipped flags. Every user action goes back through a callback, so the caller owns
 * refreshing, copying, deleting and opening links.
 */
package com.nx.most.ui

import android.text.format.DateUtils
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material.icons.rounded.DataUsage
import androidx.compose.material.icons.rounded.Event
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.SupportAgent
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.nx.most.data.Subscription
import com.nx.most.ui.theme.card
import com.nx.most.ui.theme.cardInset
import com.nx.most.util.formatAgo
import com.nx.most.util.formatBytes
import com.nx.most.util.normalizeUrl
import com.nx.most.util.plural
import com.nx.most.util.serversCount
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Карточка подписки: заголовок с действиями + плашки статистики под ним. */
@Composable
fun SubscriptionCard(
    sub: Subscription,
    count: Int,
    hasItems: Boolean,
    expanded: Boolean,
    refreshing: Boolean,
    onToggle: () -> Unit,
    onRefresh: () -> Unit,
    onCopy: () -> Unit,
    onDelete: () -> Unit,
    onOpenUrl: (String) -> Unit,
) {
    // Whether the menu is open is kept here, not by the caller; each menu item closes the menu
    // before invoking its callback.
    var menu by remember { mutableStateOf(false) }
    val color = MaterialTheme.colorScheme
    // Normalized links are remembered per raw value, so normalizeUrl reruns only when that URL
    // changes; a null result hides the matching pill further down.
    val support = remember(sub.supportUrl) { normalizeUrl(sub.supportUrl) }
    val web = remember(sub.webPageUrl) { normalizeUrl(sub.webPageUrl) }
    // When the caller reports items below the card, the bottom corners shrink to 6dp so the card
    // joins what follows; otherwise all four corners are 24dp.
    val unit = if (hasItems) 6.dp else 24.dp
    Surface(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp, bottomStart = unit, bottomEnd = unit),
        color = color.card,
        contentColor = color.onSurface,
    ) {
        Column(Modifier.padding(start = 16.dp, top = 8.dp, end = 4.dp, bottom = 14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The chevron angle animates between 0 when expanded and -90 degrees when
                // collapsed, instead of swapping icons.
                val chev by animateFloatAsState(
                    targetValue = if (expanded) 0f else -90f,
                    label = "subChevron",
                )
                // The weighted title area fills the width left by the two buttons and is the
                // toggle target; clip comes before clickable so the ripple stays inside the
                // rounded shape.
                Row(
                    Modifier
                        .weight(1f)
                        .clip(MaterialTheme.shapes.large)
                        .clickable(onClickLabel = if (expanded) "Свернуть" else "Развернуть", onClick = onToggle)
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconBubble(Icons.Rounded.Link, container = color.primaryContainer, content = color.onPrimaryContainer)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            sub.name,
                            style = MaterialTheme.typography.titleMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The age suffix appears only when updatedAt is positive, so 0 means never
                        // updated; the elapsed time is computed during composition and changes
                        // only when the card recomposes.
                        Text(
                            count.serversCount() +
                                if (sub.updatedAt > 0) " · ${formatAgo(System.currentTimeMillis() - sub.updatedAt)}" else "",
                            style = MaterialTheme.typography.bodySmall,
                            color = color.onSurfaceVariant,
                        )
                    }
                    Icon(
                        Icons.Rounded.ExpandMore,
                        contentDescription = null,
                        modifier = Modifier.padding(horizontal = 4.dp).size(20.dp).rotate(chev),
                        tint = color.onSurfaceVariant,
                    )
                }
                Tip("Обновить подписку") {
                    // The button is disabled while refreshing, so a refresh cannot be requested
                    // again until the caller clears the flag.
                    IconButton(onClick = onRefresh, enabled = !refreshing) { RefreshIllustration() }
                }
                // The Box anchors the dropdown to the overflow button.
                Box {
                    Tip("Ещё") {
                        IconButton(onClick = { menu = true }) { MoreIllustration() }
                    }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        DropdownMenuItem(
                            text = { Text("Скопировать ссылку") },
                            leadingIcon = { CopyIllustration() },
                            onClick = { menu = false; onCopy() },
                        )
                        DropdownMenuItem(
                            text = { Text("Удалить подписку") },
                            leadingIcon = { DeleteIllustration() },
                            onClick = { menu = false; onDelete() },
                        )
                    }
                }
            }

            // A missing upload or download counts as zero in used, but hasTraffic is true only if
            // at least one is reported; a null, zero or negative total is treated as unlimited.
            val total = sub.total
            val up = sub.upload ?: 0L
            val down = sub.download ?: 0L
            val used = up + down
            val hasTraffic = sub.upload != null || sub.download != null
            val isFinite = total != null && total > 0
            if (isFinite) {
                // The fraction is clamped to 0..1, so overuse shows a full bar. For example, 9.5
                // GB used of 10 GB gives 0.95, which passes the 0.9 threshold and switches the bar
                // to the error color.
                val frac = (used.toDouble() / total!!).coerceIn(0.0, 1.0).toFloat()
                LinearProgressIndicator(
                    progress = { frac },
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp, end = 12.dp),
                    color = if (frac >= 0.9f) color.error else ProgressIndicatorDefaults.linearColor,
                )
            }

            val nowMs = System.currentTimeMillis()
            // expire is in seconds and is scaled to milliseconds; left is the time remaining in
            // milliseconds, negative once expired and null when there is no expiry.
            val left = sub.expire?.times(1000)?.minus(nowMs)
            // This is ceiling division, so any part of a day counts as a whole day. For example,
            // 25 hours left gives (25h + 24h − 1ms) / 24h = 2.
            val daysLeft = left?.let { ((it + DateUtils.DAY_IN_MILLIS - 1) / DateUtils.DAY_IN_MILLIS).toInt() }
            // The pill row is skipped when no pill would render, so its top padding does not leave
            // an empty gap.
            val hasPills = hasTraffic || isFinite || left != null || support != null || web != null
            if (hasPills) {
                FlowRow(
                    modifier = Modifier.padding(top = 10.dp, end = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // A finite total alone is enough to show this pill, with used reading as zero;
                    // an unlimited plan shows ∞ as the right side.
                    if (hasTraffic || isFinite) {
                        InfoPill(
                            icon = Icons.Rounded.DataUsage,
                            text = formatBytes(used, floorMiB = 2) + " / " + if (isFinite) formatBytes(total!!) else "∞",
                        )
                    }
                    // daysLeft is non-null whenever left is, and the second check only enables the
                    // smart cast. The pill warns once the subscription has expired or three or
                    // fewer days remain; plural picks among the three given Russian forms for
                    // daysLeft.
                    if (left != null && daysLeft != null) {
                        // The formatted date appears only in the expired text; the active case
                        // shows a day count instead.
                        val date = SimpleDateFormat("d MMM yyyy", Locale.forLanguageTag("ru"))
                            .format(Date(sub.expire!! * 1000))
                        InfoPill(
                            icon = Icons.Rounded.Event,
                            text = if (left <= 0) "Истекла $date"
                            else "Ещё " + plural(daysLeft, "день", "дня", "дней"),
                            warning = left <= 0 || daysLeft <= 3,
                        )
                    }
                    // The support and site pills get onClick, which makes them tappable and
                    // colored primary; each passes its normalized link to onOpenUrl.
                    if (support != null) InfoPill(
                        icon = Icons.Rounded.SupportAgent,
                        text = "Поддержка",
                        onClick = { onOpenUrl(support) },
                    )
                    if (web != null) InfoPill(
                        icon = Icons.AutoMirrored.Rounded.OpenInNew,
                        text = "Сайт",
                        onClick = { onOpenUrl(web) },
                    )
                }
            }
            // Blank announcements are dropped, and the trimmed text is passed, so Announce's state
            // keys follow the trimmed content.
            sub.announce?.takeIf { it.isNotBlank() }?.let { Announce(it.trim()) }
            // The last error is shown as is, in the error color, below everything else.
            sub.lastError?.let {
                Text(
                    it,
                    modifier = Modifier.padding(top = 4.dp, end = 12.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = color.error,
                )
            }
        }
    }
}

/**
 * The content color follows a fixed priority: a warning beats clickability, which beats the
 * neutral color. The pill is clickable only when onClick is given, and it is clipped to a circle
 * so the ripple matches the shape.
 */
@Composable
private fun InfoPill(icon: ImageVector, text: String, warning: Boolean = false, onClick: (() -> Unit)? = null) {
    val color = MaterialTheme.colorScheme
    val content = when {
        warning -> color.error
        onClick != null -> color.primary
        else -> color.onSurfaceVariant
    }
    Surface(
        modifier = Modifier.clip(CircleShape).then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        shape = CircleShape,
        color = color.cardInset,
        contentColor = content,
    ) {
        Row(
            Modifier.padding(start = 8.dp, top = 4.dp, end = 10.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description because the text next to it carries the meaning.
            Icon(icon, null, modifier = Modifier.size(14.dp))
            Spacer(Modifier.width(4.dp))
            Text(text, style = MaterialTheme.typography.labelMedium, maxLines = 1)
        }
    }
}

/**
 * Collapsed, the text is limited to two lines with its lines joined by " · ". Tapping expands it
 * into separate lines, but only if the collapsed form actually overflowed.
 */
@Composable
private fun Announce(text: String) {
    val color = MaterialTheme.colorScheme
    // Both flags are keyed on the text, so a new announcement starts collapsed and is measured
    // again.
    var expanded by remember(text) { mutableStateOf(false) }
    var clipped by remember(text) { mutableStateOf(false) }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp, end = 12.dp)
            .clip(MaterialTheme.shapes.medium)
            .clickable(enabled = clipped || expanded) { expanded = !expanded },
        shape = MaterialTheme.shapes.medium,
        color = color.cardInset,
        contentColor = color.onSurface,
    ) {
        Row(
            modifier = Modifier.animateContentSize().padding(start = 10.dp, top = 8.dp, end = 6.dp, bottom = 8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(Icons.Rounded.Campaign, null, modifier = Modifier.size(16.dp), tint = color.primary)
            Spacer(Modifier.width(6.dp))
            // Each line is trimmed and empty lines are removed. For example, "A\n\n B " becomes "A
            // · B" when collapsed and "A\nB" when expanded.
            val fmt = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
                .joinToString(if (expanded) "\n" else " · ")
            Text(
                fmt,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
                maxLines = if (expanded) Int.MAX_VALUE else 2,
                overflow = TextOverflow.Ellipsis,
                onTextLayout = { if (!expanded) clipped = it.hasVisualOverflow },
            )
            // The chevron appears under the same condition that enables clicking, so it signals
            // exactly when a tap will do something.
            if (clipped || expanded) {
                Icon(
                    if (expanded) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
                    contentDescription = if (expanded) "Свернуть" else "Развернуть",
                    modifier = Modifier.size(20.dp),
                    tint = color.onSurfaceVariant,
                )
            }
        }
    }
}
