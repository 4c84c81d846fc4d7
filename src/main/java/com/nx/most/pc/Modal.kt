/*
 * Closed set of dialog kinds, so a when over Modal can list every case and need no else branch;
 * class variants carry the data each dialog needs.
 */
package com.nx.most.pc

sealed interface Modal {
  data object AddSubscription : Modal
  data class PasteLinks(val initial: String = "") : Modal
  /**
   * Data-class equality includes onConfirm, which compares by lambda reference; danger is true
   * unless a caller passes false.
   */
  data class Confirm(
    val title: String,
    val text: String,
    val confirm: String,
    val danger: Boolean = true,
    val onConfirm: () -> Unit,
  ) : Modal
  data class ServerInfo(val id: String) : Modal
  data class SubscriptionQr(val id: String) : Modal
  data object Ports : Modal
  data object Routing : Modal
  data object Crash : Modal
  data object Licenses : Modal
  data object AdminRestart : Modal
}
