/*
 * Passes notifications to a replaceable sink, reporting false while none is set.
 */
package com.nx.most.desktop

object Notifications {
  @Volatile var sink: ((String, String) -> Boolean)? = null

  fun show(title: String, text: String): Boolean = sink?.invoke(title, text) ?: false
}
