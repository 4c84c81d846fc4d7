/*
 * Turns each emitted VPN state kind into a haptic pulse, and stays silent for kinds other than
 * Connected and Failed.
 */
package com.nx.most.ui

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.nx.most.vpn.VpnState
import kotlinx.coroutines.flow.FlowCollector
import kotlin.reflect.KClass

/** Haptic signal when the connection succeeds or fails. */
internal class VpnStateHapticCollector(
    private val haptic: HapticFeedback,
) : FlowCollector<KClass<out VpnState>> {
    /**
     * Keeps no memory of the last kind, so each emission vibrates again, even a repeat of the same
     * kind.
     */
    override suspend fun emit(value: KClass<out VpnState>) {
        // Matching uses exact KClass equality, so subclasses of these types reach the else branch.
        when (value) {
            VpnState.Connected::class -> haptic.performHapticFeedback(HapticFeedbackType.Confirm)
            VpnState.Failed::class -> haptic.performHapticFeedback(HapticFeedbackType.Reject)
            else -> Unit
        }
    }
}
