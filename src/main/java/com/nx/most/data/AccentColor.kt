/*
 * Selectable accent colours, each pairing a Russian display title with a hue value; serializable
 * so a choice can be stored.
 */
package com.nx.most.data

import kotlinx.serialization.Serializable

@Serializable
enum class AccentColor(val title: String, val hue: Double) {
    MONO("Серый", 0.0),
    TEAL("Бирюзовый", 190.0),
    GREEN("Зелёный", 140.0),
    BLUE("Синий", 265.0),
    PURPLE("Фиолетовый", 305.0),
    PINK("Розовый", 350.0),
    RED("Красный", 30.0),
    ORANGE("Оранжевый", 60.0),
    YELLOW("Жёлтый", 90.0),
}
