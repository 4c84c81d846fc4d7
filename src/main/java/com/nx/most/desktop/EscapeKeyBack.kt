/*
 * Handles a key by calling BackDispatcher.back() only for an Escape key-down, and counts the key
 * as consumed only when that call returns true.
 */
package com.nx.most.desktop

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

object EscapeKeyBack : (KeyEvent) -> Boolean {
  override fun invoke(e: KeyEvent): Boolean =
    e.type == KeyEventType.KeyDown &&
      e.key == Key.Escape &&
      BackDispatcher.back()
}
