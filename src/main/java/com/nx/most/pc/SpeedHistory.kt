/*
 * Keeps rolling windows of download and upload speeds, one sample per add call; both lists are
 * Compose snapshot state, so readers recompose on each change.
 */
package com.nx.most.pc

import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateListOf
import com.nx.most.vpn.Traffic

/** История скорости down/up: хранит последние [size] значений. */
@Stable
class SpeedHistory(
    val size: Int = 60,
) {
    val down = mutableStateListOf<Long>()
    val up = mutableStateListOf<Long>()

    fun add(t: Traffic) {
        down += t.downSpeed
        up += t.upSpeed
        // Oldest samples drop from the front: at size 60, the 61st add removes index 0.
        while (down.size > size) {
            down.removeAt(0)
        }
        while (up.size > size) {
            up.removeAt(0)
        }
    }

    fun clear() {
        down.clear()
        up.clear()
    }
}
