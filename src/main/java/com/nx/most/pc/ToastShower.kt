package com.nx.most.pc

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

/** Shows a toast message as a snackbar; messages longer than 70 chars stay longer. */
internal class ToastShower(private val toasts: SnackbarHostState) : suspend (String) -> Unit {
    override suspend fun invoke(message: String) {
        // Messages over 70 characters get the long duration; exactly 70 or fewer stay short.
        val duration = if (message.length > 70) SnackbarDuration.Long else SnackbarDuration.Short
        // Suspends until the snackbar is dismissed or times out, so toasts from one caller show in
        // turn.
        toasts.showSnackbar(message, duration = duration)
    }
}
