/*
 * Shows a snackbar whose display time depends on the message length.
 */
package com.nx.most.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

/**
 * Длинные сообщения (более 70 символов) показываются дольше коротких.
 */
internal suspend fun showAppSnackbar(snackbar: SnackbarHostState, message: String) {
    // A 71-character message gets Long, while one of exactly 70 characters still gets Short.
    val duration = if (message.length > 70) SnackbarDuration.Long else SnackbarDuration.Short
    snackbar.showSnackbar(message, duration = duration)
}
