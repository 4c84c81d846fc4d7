package com.nx.most.data

import kotlinx.serialization.Serializable

/** Тема приложения: как в системе, светлая или тёмная. */
@Serializable
enum class ThemeMode { SYSTEM, LIGHT, DARK }
