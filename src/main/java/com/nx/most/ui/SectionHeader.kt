/*
 * Draws a list-section header: an optional icon, a title with an optional subtitle in the
 * remaining width, and an optional rotating chevron. Clicking and the chevron are independent. A
 * non-null `onClick` makes the row a click target, and a non-null `expanded` adds the chevron. The
 * caller owns the expanded state and flips it in its own click handler.
 */
package com.nx.most.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

// Заголовок секции списка серверов; с [onClick] секция сворачивается, [expanded] — её состояние.
@Composable
fun SectionHeader(
    title: String,
    subtitle: String? = null,
    leading: ImageVector? = null,
    expanded: Boolean? = null,
    onClick: (() -> Unit)? = null,
) {
    val colors = MaterialTheme.colorScheme
    // The outer 8 dp top padding comes before `clip`, and the inner padding after it. The ripple
    // therefore fills the rounded area around the content but not the gap above it.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .clip(MaterialTheme.shapes.large)
            .then(
                if (onClick != null) {
                    // The accessibility label describes the next action: "Свернуть" only when
                    // `expanded` is true, otherwise "Развернуть", including when `expanded` is
                    // null.
                    Modifier.clickable(onClickLabel = if (expanded == true) "Свернуть" else "Развернуть", onClick = onClick)
                } else Modifier,
            )
            .padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and its 8 dp spacer sit in the same `let`, so a header with no icon has no
        // leading gap.
        leading?.let {
            Icon(it, null, Modifier.size(18.dp), tint = colors.primary)
            Spacer(Modifier.width(8.dp))
        }
        // `weight(1f)` gives the text all width left over from the icon and chevron, which keeps
        // the chevron at the right edge.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall, color = colors.primary)
            subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = colors.onSurfaceVariant) }
        }
        // With `expanded` null the header has no chevron, even if it is clickable.
        if (expanded != null) {
            // Шеврон смотрит вбок у свёрнутой секции и вниз у развёрнутой, как у карточки подписки.
            val chev by animateFloatAsState(if (expanded) 0f else -90f, label = "sectionChevron")
            // `animateFloatAsState` eases the angle between 0° and -90° whenever `expanded`
            // changes, so the chevron turns instead of jumping.
            Icon(Icons.Rounded.ExpandMore, null, Modifier.size(20.dp).rotate(chev), tint = colors.onSurfaceVariant)
        }
    }
}
