/*
 * Holds the fixed Compose content for the logs screen as ready-made lambdas: a bar title, toolbar
 * and menu icons, text labels, filter-chip check marks, a privacy note and a scroll-down icon.
 * Each is created once inside a singleton object, and other composables take them as slot content.
 */
package com.nx.most.ui

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Because these lambdas live in an object, callers pass the same instance on every recomposition,
 * so Compose sees those parameters as equal between passes.
 */
internal object LogsScreenLambdas {

  val title: @Composable () -> Unit = {
    BarTitle("Логи")
  }

  val backIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Назад")
  }

  val logLevelIcon: @Composable () -> Unit =
      {
        Icon(imageVector = Icons.Rounded.Tune, contentDescription = "Подробность журнала")
      }

  val saveIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.Save, contentDescription = "Сохранить в файл")
  }

  val moreIcon: @Composable () -> Unit =
      {
        Icon(imageVector = Icons.Rounded.MoreVert, contentDescription = "Ещё")
      }

  val copyText: @Composable () -> Unit =
      {
        Text(text = "Копировать")
      }

  /**
   * A null contentDescription means accessibility services do not announce this icon.
   */
  val copyIcon: @Composable () -> Unit =
      {
        Icon(imageVector = Icons.Rounded.ContentCopy, contentDescription = null)
      }

  val clearText: @Composable () -> Unit = {
    Text(text = "Очистить")
  }

  val clearIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.DeleteSweep, contentDescription = null)
  }

  /**
   * This icon is sized to FilterChipDefaults.IconSize, the filter chip's standard icon size,
   * instead of Icon's default 24dp.
   */
  val filterCheckIcon: @Composable () -> Unit = {
    Icon(
        modifier = Modifier.size(FilterChipDefaults.IconSize),
        imageVector = Icons.Rounded.Check,
        contentDescription = null
    )
  }

  val problemsText: @Composable () -> Unit = {
    Text(text = "Проблемы")
  }

  /**
   * This is built the same way as filterCheckIcon but is kept as its own field.
   */
  val problemsCheckIcon: @Composable () -> Unit = {
    Icon(
        modifier = Modifier.size(FilterChipDefaults.IconSize),
        imageVector = Icons.Rounded.Check,
        contentDescription = null
    )
  }

  /**
   * The LazyItemScope receiver matches the content type LazyListScope.item expects, so this can be
   * passed there directly.
   */
  val privacyNote: @Composable LazyItemScope.() -> Unit = {
    PrivacyNote()
  }

  val scrollToNewIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.ArrowDownward, contentDescription = "К новым записям")
  }
}
