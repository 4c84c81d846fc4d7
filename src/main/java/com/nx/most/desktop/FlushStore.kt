/*
 * Suspending call that returns once Store.flushNow() finishes.
 */
package com.nx.most.desktop

import com.nx.most.data.Store

suspend fun flushStore() {
  Store.flushNow()
}
