/*
 * Adds a SegmentedListItem overload to the material3 package that takes no onClick, passing each
 * of its shape, slot, alignment, color and padding arguments on unchanged to the overload that
 * does.
 */
package androidx.compose.material3

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon

/**
 * Non-clickable segmented list item: delegates to the clickable overload with a
 * no-op click handler and the default pointer icon.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun SegmentedListItem(
    shapes: ListItemShapes,
    modifier: Modifier = Modifier,
    leadingContent: @Composable (() -> Unit)? = null,
    trailingContent: @Composable (() -> Unit)? = null,
    overlineContent: @Composable (() -> Unit)? = null,
    supportingContent: @Composable (() -> Unit)? = null,
    verticalAlignment: Alignment.Vertical = ListItemDefaults.verticalAlignment(),
    colors: ListItemColors = ListItemDefaults.segmentedColors(),
    contentPadding: PaddingValues = ListItemDefaults.ContentPadding,
    content: @Composable () -> Unit,
) {
    // Remembered so that the same MutableInteractionSource goes to the clickable overload on every
    // recomposition, rather than a new one each time.
    val interactionSource = remember { MutableInteractionSource() }
    // The hover modifier asks for the default pointer icon over the item, and overrideDescendants
    // = false lets child content that sets its own icon keep it; the empty onClick makes a tap do
    // nothing.
    SegmentedListItem(
        onClick = { },
        shapes = shapes,
        modifier = modifier.pointerHoverIcon(PointerIcon.Default, overrideDescendants = false),
        leadingContent = leadingContent,
        trailingContent = trailingContent,
        overlineContent = overlineContent,
        supportingContent = supportingContent,
        verticalAlignment = verticalAlignment,
        colors = colors,
        contentPadding = contentPadding,
        interactionSource = interactionSource,
        content = content,
    )
}
