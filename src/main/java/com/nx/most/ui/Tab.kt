/*
 * Declares the app's three top-level tabs. Each tab pairs a Russian title with an outlined icon
 * and a rounded icon for the selected state.
 */
package com.nx.most.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.rounded.Dns as RoundedDns
import androidx.compose.material.icons.rounded.Home as RoundedHome
import androidx.compose.material.icons.rounded.Settings as RoundedSettings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each tab's ordinal. The rounded icons are imported under aliases because
 * they share simple names with the outlined ones.
 */
enum class Tab(val title: String, val icon: ImageVector, val selectedIcon: ImageVector) {
    HOME("Главная", Icons.Outlined.Home, Icons.Rounded.RoundedHome),
    SERVERS("Серверы", Icons.Outlined.Dns, Icons.Rounded.RoundedDns),
    SETTINGS("Настройки", Icons.Outlined.Settings, Icons.Rounded.RoundedSettings),
}
