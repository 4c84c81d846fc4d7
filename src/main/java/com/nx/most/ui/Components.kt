/*
 * Shared Compose pieces for server-list screens: grouped list segment shapes and colors, a scrim
 * that dismisses on tap, server avatar and protocol badge, latency coloring and badge, a one-line
 * server description row, a single-choice dialog and a tooltip wrapper. latencyColor maps
 * milliseconds to a color by log-scale interpolation over the stop tables below, and LatencyBadge
 * draws that color. ServerAvatar and ProtocolBadge both take their color from protocolColor.
 * ServerMeta places a ProtocolBadge, a description text and an optional latency slot in one row
 * with its own measure policy.
 */
@file:OptIn(ExperimentalMaterial3ExpressiveApi::class)

package com.nx.most.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItemColors
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.ListItemShapes
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TopAppBarColors
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.material3.toShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nx.most.data.Protocol
import com.nx.most.data.ServerProfile
import com.nx.most.data.flag
import com.nx.most.data.protocolLabel
import com.nx.most.data.transportSummary
import com.nx.most.ui.theme.card
import com.nx.most.ui.theme.flagFont
import com.nx.most.ui.theme.isDark
import com.nx.most.ui.theme.screen
import kotlin.math.ln

/**
 * Light-theme ping stops, in milliseconds paired with colors. latencyColor needs the entries
 * sorted by ascending milliseconds and at least two of them, because it reads the stop before the
 * first larger one.
 */
private val PingStopsLight = listOf(
    150 to Color(0xFF188038), 500 to Color(0xFFA86A00),
    900 to Color(0xFFC4480C), 1500 to Color(0xFFC5221F),
)
/**
 * Dark-theme stops, chosen when latencyColor gets dark = true. The same ascending-order rule
 * applies.
 */
private val PingStopsDark = listOf(
    150 to Color(0xFF6DD58C), 500 to Color(0xFFFFC857),
    900 to Color(0xFFFF9A5C), 1500 to Color(0xFFFF6B63),
)

// Формы сегмента в группе: у крайних элементов внешние углы скруглены сильнее.
@Composable
fun groupShapes(
    index: Int,
    count: Int,
    outer: Dp = 24.dp,
    inner: Dp = 6.dp,
    roundSelected: Boolean = true,
): ListItemShapes {
    // The first item gets outer top corners and the last gets outer bottom corners. When count is
    // 1, index 0 matches both rules, so a lone item is rounded at outer on all four corners. For
    // count 3 and index 1, every corner is 6 dp.
    val shape = remember(index, count, outer, inner) {
        RoundedCornerShape(
            topStart = if (index == 0) outer else inner,
            topEnd = if (index == 0) outer else inner,
            bottomStart = if (index == count - 1) outer else inner,
            bottomEnd = if (index == count - 1) outer else inner,
        )
    }
    // Нажатый, перетаскиваемый и (при roundSelected) выбранный сегмент
    // получают общую полностью скруглённую форму.
    val round = remember(outer) { RoundedCornerShape(outer) }
    // Focused and hovered states keep the segment shape. With roundSelected false, the selected
    // shape is the same as the unselected one.
    return ListItemDefaults.shapes(
        shape = shape,
        selectedShape = if (roundSelected) round else shape,
        pressedShape = round,
        focusedShape = shape,
        hoveredShape = shape,
        draggedShape = round,
    )
}

// Цвета сегмента на фоне карточки; при highlightSelected выбранный
// сегмент подсвечивается primaryContainer.
@Composable
fun cardListColors(highlightSelected: Boolean = true): ListItemColors {
    val c = MaterialTheme.colorScheme
    // Only the selected-state colors differ between the two branches. Unselected items use c.card
    // and the defaults in both.
    return if (highlightSelected) {
        ListItemDefaults.segmentedColors(
            containerColor = c.card,
            selectedContainerColor = c.primaryContainer,
            selectedContentColor = c.onPrimaryContainer,
            selectedLeadingContentColor = c.onPrimaryContainer,
            selectedTrailingContentColor = c.onPrimaryContainer,
            selectedSupportingContentColor = c.onPrimaryContainer.copy(alpha = 0.78f),
        )
    } else {
        // The selected container is the same card color as unselected, so selection shows through
        // other cues such as the selected shape, not through color.
        ListItemDefaults.segmentedColors(
            containerColor = c.card,
            selectedContainerColor = c.card,
            selectedContentColor = c.onSurface,
            selectedLeadingContentColor = c.onSurfaceVariant,
            selectedTrailingContentColor = c.onSurfaceVariant,
            selectedSupportingContentColor = c.onSurfaceVariant,
        )
    }
}

// Затемнение под меню: нажатие по нему закрывает меню.
@Composable
fun Scrim(visible: Boolean, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    // The Box fills whatever size the caller gives AnimatedVisibility. Passing a null
    // interactionSource and indication means a tap shows no ripple, and onClickLabel gives
    // accessibility services a label for the dismiss action.
    AnimatedVisibility(visible, modifier = modifier, enter = fadeIn(), exit = fadeOut()) {
        Box(
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.32f))
                .clickable(
                    interactionSource = null,
                    indication = null,
                    onClickLabel = "Закрыть меню",
                    onClick = onDismiss,
                ),
        )
    }
}

/**
 * Container and scrolled container get the same color, so the bar keeps its color when content
 * scrolls under it.
 */
@Composable
fun screenBarColors(): TopAppBarColors = TopAppBarDefaults.topAppBarColors(
    containerColor = MaterialTheme.colorScheme.screen,
    scrolledContainerColor = MaterialTheme.colorScheme.screen,
)

// Иконка в круглой плашке; сама иконка занимает половину диаметра.
@Composable
fun IconBubble(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    container: Color = MaterialTheme.colorScheme.secondaryContainer,
    content: Color = MaterialTheme.colorScheme.onSecondaryContainer,
) {
    // Clipping comes before background so the fill is circular. The icon is half the diameter, 20
    // dp at the default 40 dp. It has no contentDescription, so it is decorative.
    Box(modifier.size(size).clip(CircleShape).background(container), contentAlignment = Alignment.Center) {
        Icon(icon, contentDescription = null, Modifier.size(size * 0.5f), tint = content)
    }
}

// Аватар сервера: галочка у выбранного, иначе флаг страны, сокращение
// протокола или «+», если сервера нет.
@Composable
fun ServerAvatar(server: ServerProfile?, selected: Boolean, modifier: Modifier = Modifier) {
    val colors = MaterialTheme.colorScheme
    // Selected and unselected avatars differ in outline as well as fill color.
    val shape = if (selected) MaterialShapes.Cookie9Sided.toShape() else MaterialShapes.Cookie4Sided.toShape()
    Box(
        modifier
            .size(44.dp)
            .clip(shape)
            .background(if (selected) colors.primary else colors.secondaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        val flag = server?.flag
        // Branch order sets priority: selected shows the check even when the server is null or has
        // a flag, then a flag, then a protocol text, and the plus icon only when the server is
        // null.
        if (selected) {
            Icon(Icons.Rounded.Check, "Выбран", tint = colors.onPrimary)
        } else if (flag != null) {
            Text(flag, fontSize = 22.sp, fontFamily = flagFont)
        } else if (server != null) {
            Text(
                if (server.protocol == Protocol.XRAY_JSON) {
                    // XRAY_JSON shows the first three characters of protocolLabel, uppercased.
                    // take returns the whole label when it is shorter than three. Other protocols
                    // use the enum's short value.
                    server.protocolLabel.take(3).uppercase()
                } else {
                    server.protocol.short
                },
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
                color = protocolColor(server),
            )
        } else {
            Icon(Icons.Rounded.Add, null, tint = colors.onSecondaryContainer)
        }
    }
}

// Цвет пинга: логарифмическая интерполяция между опорными точками шкалы.
fun latencyColor(ms: Int, dark: Boolean, error: Color): Color {
    // Any negative value counts as no connection and returns the caller's error color, so 0 and up
    // are real readings.
    if (ms < 0) return error  // отрицательное значение — нет связи
    val stops = if (dark) PingStopsDark else PingStopsLight
    // Values at or below the first stop, or at or above the last, are clamped to the end colors.
    // This also keeps ms from reaching ln(0) below.
    if (ms <= stops.first().first) return stops.first().second
    if (ms >= stops.last().first) return stops.last().second
    // ms is strictly between the first and last stops here, so i is at least 1 and stops[i - 1]
    // exists.
    val i = stops.indexOfFirst { ms < it.first }
    val (m0, c0) = stops[i - 1]
    val (m1, c1) = stops[i]
    // t is ln(ms/m0) / ln(m1/m0), so the color moves faster at low latencies. For ms 300 in the
    // 150–500 band, t = ln 2 / ln 3.33 ≈ 0.693 / 1.204 ≈ 0.58.
    val t = (ln(ms.toDouble()) - ln(m0.toDouble())) / (ln(m1.toDouble()) - ln(m0.toDouble()))
    return lerp(c0, c1, t.toFloat())
}

@Composable
fun LatencyBadge(latency: Int?, testing: Boolean, modifier: Modifier = Modifier, compact: Boolean = false) {
    val colors = MaterialTheme.colorScheme
    when {
        // testing wins over any latency value. If testing is false and latency is null, nothing is
        // drawn.
        testing -> LoadingIndicator(modifier.size(if (compact) 22.dp else 32.dp))
        latency != null -> {
            // A negative latency gives the error tint, and the text below shows "нет связи"
            // instead of a number.
            val tint = latencyColor(latency, colors.isDark(), colors.error)
            // Цветная точка и число миллисекунд.
            Row(modifier, verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(if (compact) 6.dp else 8.dp).clip(CircleShape).background(tint))
                Spacer(Modifier.width(5.dp))
                // tnum gives digits equal widths so the number does not shift as it changes.
                // autoSize steps down from the style's font size to 8 sp when the text does not
                // fit on one line.
                Text(
                    if (latency < 0) "нет связи" else "$latency мс",
                    style = (if (compact) MaterialTheme.typography.labelSmall else
                        MaterialTheme.typography.labelMedium).copy(fontFeatureSettings = "tnum"),
                    color = tint,
                    autoSize = TextAutoSize.StepBased(8.sp, (if (compact) MaterialTheme.typography.labelSmall
                        else MaterialTheme.typography.labelMedium).fontSize),
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
fun GroupLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 6.dp),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
    )
}

// Заголовок в одну строку: если не влезает, шрифт ужимается до 12 sp.
@Composable
fun BarTitle(text: String) {
    val size = LocalTextStyle.current.fontSize
    // Auto-sizing applies only when the current size is in sp and above 12, which keeps the 12 sp
    // minimum below the maximum. Otherwise the title keeps its size and is cut off with an
    // ellipsis.
    Text(
        text,
        autoSize = if (size.isSp && size.value > 12f) TextAutoSize.StepBased(12.sp, size) else null,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

// Выбор одного значения из списка в диалоге: весь ряд кликабелен,
// выбор сразу закрывает диалог.
@Composable
fun <T> ChoiceDialog(
    title: String,
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
    onDismiss: () -> Unit,
    descriptions: Map<T, String> = emptyMap(),
) {
    // The only button is the cancel action, which just calls onDismiss. Picking a row calls
    // onSelect and then onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text("Отмена") } },
        title = { Text(title) },
        text = {
            Column(Modifier.selectableGroup().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Each row's click lambda is remembered per option, so its identity stays the same
                // across recompositions while onSelect, value and onDismiss are unchanged. Rows
                // are marked selected by equality with selected, so duplicate values would all
                // show as selected.
                options.forEach { (value, label) ->
                    val onClick = remember(onSelect, value, onDismiss) {
                        { onSelect(value); onDismiss() }
                    }
                    Row(
                        Modifier.fillMaxWidth().clip(MaterialTheme.shapes.large)
                            .selectable(selected = value == selected, role = Role.RadioButton, onClick = onClick)
                            .padding(horizontal = 8.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The radio button's onClick is null, so the whole row's selectable
                        // modifier takes the click and the radio semantics, and there is one touch
                        // target instead of two.
                        RadioButton(value == selected, onClick = null)
                        Spacer(Modifier.width(16.dp))
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Text(label, style = MaterialTheme.typography.bodyLarge)
                            // An option with no entry in descriptions shows only its label.
                            descriptions[value]?.let {
                                Text(it, style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                    }
                }
            }
        },
    )
}

// Цвет значка протокола: пара (тёмная тема, светлая тема) по имени протокола,
// для XRAY_JSON — по методу; неизвестные получают outline.
@Composable
fun protocolColor(server: ServerProfile): Color {
    // Darkness is judged here by surface luminance below 0.5.
    val dark = MaterialTheme.colorScheme.surface
        .luminance() < 0.5f
    // The lookup key is the lowercased method for XRAY_JSON and the lowercased enum name
    // otherwise. Each pair holds the dark-theme color first and the light-theme color second. An
    // unmatched key returns the theme outline color right away.
    val pair = when (if (server.protocol == Protocol.XRAY_JSON) server.method.lowercase() else server.protocol.name.lowercase()) {
        "vless" -> 0xFF6DD58C to 0xFF1B7F3B
        "vmess" -> 0xFF7CB7FF to 0xFF1F5FB8
        "trojan" -> 0xFFFFB35C to 0xFFAD5A00
        "shadowsocks" -> 0xFF5CD6D0 to 0xFF00796F
        "hysteria2", "hysteria" -> 0xFFC79BFF to 0xFF7B3FD0
        "wireguard" -> 0xFFFF8FB8 to 0xFFB0336A
        else -> return MaterialTheme.colorScheme.outline
    }
    return Color(if (dark) pair.first else pair.second)
}

@Composable
fun ProtocolBadge(server: ServerProfile, modifier: Modifier = Modifier) {
    val color = protocolColor(server)
    // The badge fill is the protocol color at 14% alpha, and the label uses the full color through
    // contentColor.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(6.dp),
        color = color.copy(alpha = 0.14f),
        contentColor = color,
    ) {
        Text(
            text = server.protocolLabel,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

@Composable
fun ServerMeta(
    server: ServerProfile,
    modifier: Modifier = Modifier,
    /** Текст перед описанием, через « · ». */
    prefix: String? = null,
    /** Цвет описания; Unspecified — текущий LocalContentColor. */
    color: Color = Color.Unspecified,
    latency: (@Composable () -> Unit)? = null,
) {
    // Пустое описание заменяется сводкой транспорта; если пусто и там — части нет.
    // A blank transport summary becomes null, so no trailing " · " separator follows the prefix.
    val summary = server.description.ifBlank { server.transportSummary }.ifBlank { null }
    // Null parts are dropped before joining. Prefix "A" with summary "tcp" gives "A · tcp", and
    // with both missing the text is empty.
    val text = listOfNotNull(prefix, summary).joinToString(" · ")
    // Remembered without keys, because the policy reads only its measurables and constraints, not
    // ServerMeta's parameters.
    val measurePolicy = remember {
        // Значок протокола, описание на оставшуюся ширину, пинг у правого края.
        MeasurePolicy { measurables, constraints ->
            val loose = constraints.copy(minWidth = 0, minHeight = 0)
            // Children are read by position in the order Layout emits them: 0 is the badge, 1 is
            // the text and 2 is the latency slot when one is given. The badge and latency are
            // measured first so the text can take the remaining width.
            val badge = measurables[0].measure(loose)
            val end = measurables.getOrNull(2)?.measure(loose)
            val endWidth = end?.width ?: 0
            val meta = measurables[1].measure(
                if (constraints.hasBoundedWidth) {
                    // The text gets the width the badge and latency leave, never below 0. With max
                    // 300, badge 50 and latency 60, the text may use 190.
                    loose.copy(maxWidth = (constraints.maxWidth - badge.width - endWidth).coerceAtLeast(0))
                } else {
                    loose
                },
            )
            // With a bounded width the row takes all of it, so the latency sits at the right edge.
            // When unbounded, the row is the sum of the three widths.
            val width = if (constraints.hasBoundedWidth) {
                constraints.maxWidth
            } else {
                badge.width + meta.width + endWidth
            }
            val height = maxOf(badge.height, meta.height, end?.height ?: 0)
            layout(width, height) {
                // Every child is centered vertically within the tallest one. placeRelative mirrors
                // the x positions in right-to-left layouts.
                badge.placeRelative(0, (height - badge.height) / 2)
                meta.placeRelative(badge.width, (height - meta.height) / 2)
                end?.let { it.placeRelative(width - endWidth, (height - it.height) / 2) }
            }
        }
    }
    // The fillMaxWidth added here makes the width bounded in normal layouts, so the latency slot
    // is pushed to the far edge.
    Layout(content = {
        ProtocolBadge(server)
        Text(
            text,
            modifier = Modifier.padding(start = 6.dp, end = 6.dp),
            style = MaterialTheme.typography.bodySmall,
            color = color.takeOrElse { LocalContentColor.current },
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        latency?.invoke()
    }, modifier = modifier.fillMaxWidth(), measurePolicy = measurePolicy)
}

// Всплывающая подсказка под элементом.
@Composable
fun Tip(text: String, content: @Composable () -> Unit) {
    // The tooltip appears below the content, and each call to Tip remembers its own tooltip state.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Below),
        tooltip = { PlainTooltip { Text(text) } },
        state = rememberTooltipState(),
        content = content,
    )
}
