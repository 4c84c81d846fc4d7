/*
 * Builds the rows of the settings screen, a section heading, and an accent colour picker.
 * SettingsGroup stacks rows with the segmented gap. The click, switch and info rows each wrap a
 * SegmentedListItem whose shape comes from groupShapes(index, count) and whose colours come from
 * cardListColors. Callers must therefore pass each row's position and the group size. AccentPicker
 * lays out one Swatch per AccentColor entry in a wrapping row and marks a swatch selected only
 * while dynamic colour is off.
 */
package com.nx.most.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedListItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.nx.most.data.AccentColor
import com.nx.most.ui.theme.accentScheme

// Segmented list rows for the Settings page.

/** Stacks segmented list items with the standard segmented gap. */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun SettingsGroup(content: @Composable ColumnScope.() -> Unit) {
    // spacedBy inserts the gap only between children, not before the first row or after the last.
    Column(
        verticalArrangement = Arrangement.spacedBy(ListItemDefaults.SegmentedGap),
        content = content,
    )
}

/**
 * A tappable row. index and count go straight to groupShapes, so they should give this row's
 * position within its SettingsGroup. emphasize changes only the leading icon colours.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun SettingsClickItem(
    index: Int,
    count: Int,
    icon: ImageVector,
    title: String,
    subtitle: String,
    emphasize: Boolean = false,
    onClick: () -> Unit,
) {
    // Read here in composable scope so the leading lambda can choose the error container colours.
    val scheme = MaterialTheme.colorScheme
    SegmentedListItem(
        onClick = onClick,
        shapes = groupShapes(index, count),
        colors = cardListColors(),
        leadingContent = {
            if (emphasize) {
                // Emphasized rows swap the icon bubble to the error container colours; title and
                // subtitle keep the normal colours.
                IconBubble(icon, container = scheme.errorContainer, content = scheme.onErrorContainer)
            } else {
                // The non-emphasized bubble uses IconBubble's default colours.
                IconBubble(icon)
            }
        },
        supportingContent = { Text(subtitle) },
        content = { Text(title) },
    )
}

/**
 * The whole row acts as the toggle. SegmentedListItem owns checked and onCheckedChange, and the
 * trailing Switch only mirrors the state.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun SettingsSwitchItem(
    index: Int,
    count: Int,
    icon: ImageVector,
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // roundSelected = false and highlightSelected = false keep the row's shape and colours from
    // changing when it is checked. The Switch gets onCheckedChange = null so it takes no clicks of
    // its own, and each toggle reaches the caller once, through the row.
    SegmentedListItem(
        checked = checked,
        onCheckedChange = onCheckedChange,
        shapes = groupShapes(index, count, roundSelected = false),
        colors = cardListColors(highlightSelected = false),
        leadingContent = { IconBubble(icon) },
        trailingContent = { Switch(checked = checked, onCheckedChange = null) },
        supportingContent = { Text(subtitle) },
        content = { Text(title) },
    )
}

/**
 * No click or check handler is passed, so this row only displays text and an icon.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun SettingsInfoItem(
    index: Int,
    count: Int,
    icon: ImageVector,
    title: String,
    subtitle: String,
) {
    SegmentedListItem(
        shapes = groupShapes(index, count),
        colors = cardListColors(),
        leadingContent = { IconBubble(icon) },
        supportingContent = { Text(subtitle) },
        content = { Text(title) },
    )
}

/** Заголовок раздела настроек и, если есть, пояснение под ним. */
@Composable
fun SettingsSectionTitle(title: String, subtitle: String? = null) {
    // The 24dp top padding separates the heading from the group above it, and the 12dp bottom
    // padding sits above the group that follows.
    Column(Modifier.padding(start = 4.dp, top = 24.dp, end = 4.dp, bottom = 12.dp)) {
        Text(title, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
        // With a null subtitle only the title line is shown.
        subtitle?.let {
            Text(
                it,
                modifier = Modifier.padding(top = 4.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/* ─────────────────────────────── ACCENT PICKER ─────────────────────────────── */

@Composable
fun AccentPicker(
    dynamic: Boolean,
    accent: AccentColor,
    dark: Boolean,
    onDynamic: () -> Unit,
    onAccent: (AccentColor) -> Unit,
) {
    // FlowRow wraps swatches onto a new line when the width runs out, with 10dp gaps both across
    // and down.
    FlowRow(
        modifier = Modifier.padding(top = 10.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Swatches appear in the declaration order of AccentColor entries.
        for (a in AccentColor.entries) {
            // Swatch colours come from the accent's scheme; TEAL uses fixed colours.
            val s = remember(a, dark) {
                // The scheme is remembered per accent and dark flag, so it is rebuilt only when
                // either changes. TEAL yields null, which sends it to the fixed fallbacks below.
                // MONO is the only entry built with mono = true.
                if (a == AccentColor.TEAL) null else accentScheme(a.hue, dark, mono = a == AccentColor.MONO)
            }
            // Each fallback pair picks its dark or light value from the dark flag, and it applies
            // only when s is null.
            val main: Color = s?.primary ?: (if (dark) Color(0xFF82D5C8) else Color(0xFF006A60))
            val second: Color = s?.tertiaryContainer ?: (if (dark) Color(0xFF2D4960) else Color(0xFFCCE5FF))
            val iconTint: Color = s?.onPrimary ?: (if (dark) Color(0xFF003731) else Color.White)

            // While dynamic is true no swatch shows as selected, even the stored accent, but
            // tapping one still calls onAccent.
            val selected = !dynamic && accent == a
            Swatch(
                main = main,
                second = second,
                selected = selected,
                label = a.title,
                iconTint = iconTint,
                onClick = { onAccent(a) })
        }
    }
}

/**
 * One circular swatch: the main colour fills the circle and the second colour
 * covers its lower half. Selected swatches get an onSurface ring, an inset and a tick.
 */
@Composable
private fun Swatch(
    main: Color,
    second: Color,
    selected: Boolean,
    label: String,
    iconTint: Color,
    onClick: () -> Unit,
    icon: ImageVector? = null,
) {
    // Ring width animates with the selection.
    val gap by animateDpAsState(if (selected) 3.dp else 0.dp, label = "swatchRing")
    // The ring uses the onSurface colour so it contrasts with the screen background, not with the
    // swatch.
    val ringColor = MaterialTheme.colorScheme.onSurface
    // Modifier order matters here. The border is drawn at the outer 40dp edge before padding, and
    // the 5dp padding of a selected swatch then shrinks the filled circle to 30dp, leaving a 2dp
    // gap inside the 3dp ring. Clipping before background and selectable keeps both the fill and
    // the ripple circular.
    Box(
        modifier = Modifier
            .size(40.dp)
            .border(gap, ringColor, CircleShape)
            .padding(if (selected) 5.dp else 0.dp)
            .clip(CircleShape)
            .background(main)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // Lower half in the second colour.
        Box(Modifier.fillMaxSize().padding(top= 20.dp).background(second.copy(alpha = 0.9f)))
        // The check mark takes precedence over the optional icon, and with neither the swatch
        // shows only colour.
        when {
            // A null content description is used because the Box semantics already carry the
            // label.
            selected -> Icon(Icons.Rounded.Check, null, Modifier.size(18.dp), tint = iconTint)
            icon != null -> Icon(icon, null, Modifier.size(18.dp), tint = iconTint)
        }
    }
}
