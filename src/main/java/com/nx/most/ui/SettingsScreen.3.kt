package com.nx.most.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Brightness4
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material3.Icon
import androidx.compose.material3.SegmentedListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import com.nx.most.data.ThemeMode

@Composable
fun SettingsScreen() {
    val vm = LocalViewModel.current
    val settings by vm.settings.collectAsState()
    // Starts with no dialog open; the theme row sets THEME.
    var dialog by remember { mutableStateOf(SettingsDialog.NONE) }

    // Keyed on the theme so the label is recomputed only when the theme changes.
    val themeTitle = remember(settings.theme) {
        when (settings.theme) {
            ThemeMode.SYSTEM -> "Системная"
            ThemeMode.LIGHT  -> "Светлая"
            ThemeMode.DARK   -> "Тёмная"
        }
    }

    // Theme group: theme choice, accent colour and, in dark mode only, the pure black switch.
    fun LazyListScope.themeSettingsItem() {
        item {
            val isDark = when (settings.theme) {
                // SYSTEM follows the device setting, read during composition, so a system theme
                // change recomposes this group.
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
                ThemeMode.LIGHT  -> false
                ThemeMode.DARK   -> true
            }
            // Row count drives each row's group shape, so indices must stay 0..count-1; in light
            // mode the accent row (index 1) becomes the last and takes the bottom shape.
            val count = if (isDark) 3 else 2
            SettingsGroup {
                SettingsClickItem(0, count, Icons.Rounded.Brightness4, "Тема", themeTitle) { dialog = SettingsDialog.THEME }
                SegmentedListItem(
                    shapes = groupShapes(1, count),
                    leadingContent = { Icon(Icons.Rounded.Palette, contentDescription = null) },
                    colors = cardListColors(),
                    content = {
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            // Lowercased so the accent name reads as part of the sentence.
                            Text("Цвет оформления · ${settings.accent.title.lowercase()}")
                            // Receives the effective dark flag rather than the stored mode, so
                            // SYSTEM resolves to the device setting here.
                            AccentPicker(false, settings.accent, isDark, {}) { a ->
                                vm.updateSettings(false) { it.copy(accent = a) }
                            }
                        }
                    }
                )
                // The pure black switch only appears when the effective theme is dark; its index 2
                // exists only when count is 3.
                if (isDark) {
                    val pureBlack = settings.pureBlack
                    SettingsSwitchItem(2, count, Icons.Rounded.DarkMode, "Чёрный фон", "Глубокий чёрный для OLED-мониторов", pureBlack) { v ->
                        vm.updateSettings(false) { it.copy(pureBlack = v) }
                    }
                }
            }
        }
    }

    LazyColumn { themeSettingsItem() }
}
