package com.nx.most.pc

import androidx.compose.ui.graphics.vector.ImageVector

/** Строка сведений с иконкой и текстом; [warning] и [usage] — флаги отображения. */
class SubFact(
    val icon: ImageVector,
    val text: String,
    val warning: Boolean,
    val usage: Boolean = false,
)
