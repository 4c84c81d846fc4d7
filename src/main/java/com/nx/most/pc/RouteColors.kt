package com.nx.most.pc

import androidx.compose.ui.graphics.Color

/** Цвета маршрутов: через прокси, напрямую и блокировка. */
internal data class RouteColors(
    val proxy: Color,
    val direct: Color,
    val block: Color,
)
