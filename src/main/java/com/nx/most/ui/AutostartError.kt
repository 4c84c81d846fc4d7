package com.nx.most.ui

import androidx.compose.runtime.State

import com.nx.most.desktop.Autostart
import com.nx.most.desktop.ConnectionMode
import com.nx.most.desktop.DesktopSettings
import com.nx.most.desktop.Win

/** Текст ошибки автозапуска для [enabled] — с учётом выбранного режима ядра. */
fun autostartError(enabled: Boolean, desktop: State<DesktopSettings>): String? =
    Autostart.apply(enabled, desktop.value.mode == ConnectionMode.TUN && Win.isAdmin)
