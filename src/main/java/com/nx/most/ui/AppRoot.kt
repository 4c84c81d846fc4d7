/*
 * The root screen shows one of three tabs inside a Scaffold with a floating pill navigation bar.
 * It stacks the apps, logs and QR scanner overlays above it in a Box, so they cover the bar while
 * visible. Which tab is selected and which overlays are open is saveable local state. The view
 * model steers it from outside in three ways: tab-open requests, messages shown as snackbars, and
 * a pending external import that raises a confirmation dialog. While the Servers add menu is open,
 * a scrim dims the nav bar, and tapping the scrim closes the menu.
 */
package com.nx.most.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.nx.most.ui.theme.floating
import com.nx.most.ui.theme.screen
import kotlinx.coroutines.flow.collectLatest

@Composable
fun AppRoot(vm: MainViewModel, onToggleVpn: () -> Unit, onPasteClipboard: () -> Unit) {
    // The tab and overlay flags use rememberSaveable, so the visible screen survives configuration
    // changes and saved-state restoration.
    var tab by rememberSaveable { mutableStateOf(Tab.HOME) }
    var showApps by rememberSaveable { mutableStateOf(false) }
    var showScanner by rememberSaveable { mutableStateOf(false) }
    var showLogs by rememberSaveable { mutableStateOf(false) }
    var addMenu by rememberSaveable { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }
    val pendingImport by vm.pendingImport.collectAsStateWithLifecycle()
    // Keyed on Unit, this collector starts once and lives as long as AppRoot. Because of
    // collectLatest, a new message cancels the handling of the previous one if showAppSnackbar is
    // still suspended on it.
    LaunchedEffect(Unit) { vm.messages.collectLatest { message -> showAppSnackbar(snackbar, message) } }
    // Back goes to Home only from another tab and only while neither the apps nor the logs overlay
    // is shown. Otherwise this handler is disabled and back falls through to other handlers or the
    // system.
    BackHandler(enabled = tab != Tab.HOME && !showApps && !showLogs) { tab = Tab.HOME }
    val openTab by vm.openTab.collectAsStateWithLifecycle()
    // A request hides every overlay, switches tab, and then resets the request to null so the same
    // tab can be requested again. The null reset reruns this effect, but the let block skips it.
    LaunchedEffect(openTab) {
        openTab?.let { target ->
            showApps = false; showLogs = false; showScanner = false
            tab = target
            vm.requestTab(null)
        }
    }
    // Leaving Servers closes the add menu, so it is not still open and dimming the bar on return.
    LaunchedEffect(tab) { if (tab != Tab.SERVERS) addMenu = false }

    Box(Modifier.fillMaxSize()) {
        // Zero content insets stop the Scaffold from padding for system bars. NavPill applies the
        // navigation bar inset itself.
        Scaffold(
            containerColor = MaterialTheme.colorScheme.screen,
            contentWindowInsets = WindowInsets(0.dp, 0.dp, 0.dp, 0.dp),
            bottomBar = {
                FloatingNavBar(
                    selected = tab,
                    dimmed = addMenu && tab == Tab.SERVERS,
                    onDismiss = { addMenu = false },
                    onSelect = { tab = it },
                )
            },
        ) { padding ->
            AnimatedContent(
                targetState = tab,
                modifier = Modifier.padding(padding).consumeWindowInsets(padding),
                transitionSpec = {
                    (fadeIn(tween(220, delayMillis = 70)) +
                        scaleIn(tween(220, delayMillis = 70), initialScale = 0.96f))
                    .togetherWith(fadeOut(tween(90)))
                },
                label = "tabs",
            ) { current ->
                when (current) {
                    // From Home, the first callback switches to Servers and the second opens the
                    // apps overlay.
                    Tab.HOME -> HomeScreen(vm, snackbar, onToggleVpn, { tab = Tab.SERVERS }, { showApps = true })
                    // Servers owns the add-menu toggle through menuOpen and onMenuOpen. The same
                    // flag drives the nav bar scrim.
                    Tab.SERVERS -> ServersScreen(
                        vm, snackbar, { showScanner = true }, onPasteClipboard,
                        menuOpen = addMenu, onMenuOpen = { addMenu = it },
                    )
                    // Settings can open either the apps overlay or the logs overlay.
                    Tab.SETTINGS -> SettingsScreen(vm, snackbar, { showApps = true }, { showLogs = true })
                }
            }
        }

        // The overlays are declared after the Scaffold, so they draw above it. Each slides in from
        // a quarter of its width; for example, at 1080 px wide it starts 270 px to the right.
        AnimatedVisibility(
            visible = showApps,
            enter = slideInHorizontally { width -> width / 4 } + fadeIn(),
            exit = slideOutHorizontally { width -> width / 4 } + fadeOut(),
        ) {
            // Closing only clears the flag; the exit slide then plays.
            AppsScreen(vm, snackbar, onClose = { showApps = false })
        }
        AnimatedVisibility(
            visible = showLogs,
            enter = slideInHorizontally { width -> width / 4 } + fadeIn(),
            exit = slideOutHorizontally { width -> width / 4 } + fadeOut(),
        ) {
            // Logs is hidden the same way as apps, through its back callback.
            LogsScreen(vm, snackbar, onBack = { showLogs = false })
        }
        // The scanner settles from 104% scale down to full size while fading in.
        AnimatedVisibility(
            visible = showScanner,
            enter = fadeIn(tween(220)) + scaleIn(tween(220), initialScale = 1.04f),
            exit = fadeOut(tween(160)),
        ) {
            // The scanner is hidden before the scanned text is handed to importText.
            QrScannerScreen(
                onResult = { text -> showScanner = false; vm.importText(text) },
                onClose = { showScanner = false },
            )
        }
    }

    // The dialog stays up as long as the view model exposes a pending import. Confirm and cancel
    // are both delegated to the view model.
    pendingImport?.let { pending ->
        ExternalImportDialog(pending = pending, onConfirm = vm::confirmImport, onDismiss = vm::cancelImport)
    }
}

/**
 * Shows the title, details, optional warning and confirm label from the pending import, preceded
 * by a fixed caution about the link's origin.
 */
@Composable
private fun ExternalImportDialog(pending: MainViewModel.PendingImport, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Tapping outside or pressing back calls onDismiss, the same as the cancel button. The text
    // column scrolls, so long detail lists stay reachable.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Outlined.Warning, null) },
        title = { Text(pending.title) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // This caution always appears, before the import-specific details.
                Text("Ссылку передало другое приложение или сайт. Продолжайте, только если доверяете источнику.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                pending.details.forEach { detail -> Text(detail) }
                // The optional warning is drawn in the error colour to set it apart from the
                // details.
                pending.warning?.let { warning -> Text(warning, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { TextButton(onClick = onConfirm) { Text(pending.confirm) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

/**
 * Layers the scrim over the pill so taps on a dimmed bar reach onDismiss instead of the tabs.
 */
@Composable
private fun FloatingNavBar(
    selected: Tab,
    dimmed: Boolean,
    onDismiss: () -> Unit,
    onSelect: (Tab) -> Unit,
) {
    Box {
        NavPill(selected = selected, onSelect = onSelect)
        // Drawn after NavPill and sized to the Box, so it covers the whole bar area, padding
        // included.
        Scrim(dimmed, onDismiss, Modifier.matchParentSize())
    }
}

/**
 * Renders one selectable chip per tab inside a shadowed circular surface. The selected chip grows
 * to show its label.
 */
@Composable
private fun NavPill(selected: Tab, onSelect: (Tab) -> Unit) {
    val colors = MaterialTheme.colorScheme
    val haptic = LocalHapticFeedback.current
    Box(
        Modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.navigationBars.union(WindowInsets(bottom = 16.dp)))
            .padding(horizontal = 24.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Surface(shape = CircleShape, color = colors.floating, shadowElevation = 10.dp) {
            Row(
                Modifier.selectableGroup().padding(6.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Chips follow the declaration order of Tab.entries.
                Tab.entries.forEach { tab ->
                    val isSelected = tab == selected
                    // Background and tint animate whenever the selection changes.
                    val containerColor by animateColorAsState(if (isSelected) colors.primaryContainer else Color.Transparent, label = "navBg")
                    val contentColor by animateColorAsState(if (isSelected) colors.onPrimaryContainer else colors.onSurfaceVariant, label = "navFg")
                    Row(
                        Modifier
                            .clip(CircleShape)
                            .background(containerColor)
                            .selectable(isSelected, role = Role.Tab) {
                                // Tapping the already selected chip does nothing and gives no
                                // haptic tick.
                                if (!isSelected) {
                                    haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
                                    onSelect(tab)
                                }
                            }
                            .animateContentSize(spring(dampingRatio = 0.75f, stiffness = 500f))
                            .heightIn(min = 48.dp)
                            .padding(horizontal = if (isSelected) 18.dp else 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The selected chip's visible label already names the tab, so only
                        // icon-only chips carry the title as content description.
                        Icon(imageVector = if (isSelected) tab.selectedIcon else tab.icon, contentDescription = if (isSelected) null else tab.title, tint = contentColor)
                        if (isSelected) {
                            Spacer(Modifier.width(8.dp))
                            // Step-based auto-size shrinks the label, down to 8 sp, to keep it on
                            // one line in a narrow bar.
                            Text(
                                text = tab.title,
                                color = contentColor,
                                autoSize = TextAutoSize.StepBased(minFontSize = 8.sp, maxFontSize = MaterialTheme.typography.labelLarge.fontSize),
                                maxLines = 1,
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                    }
                }
            }
        }
    }
}
